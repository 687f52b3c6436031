/*
 * Maps integer transaction codes to a message type and a processing code, using a static table of
 * TransactionEntry values. Callers query the table through findEntry or through the two getters
 * built on it. Each lookup scans the table by entry id and yields either the matching entry or
 * null, and the getters pass that null on. The table is shared static state, and the byte arrays
 * it hands out are never copied.
 */
package com.brarovik.hspos.iso;

import com.brarovik.hspos.bank.DefaultBytes;

public class TransactionTable implements DefaultBytes{
	/**
	 * Entry order does not affect lookups, because findEntry compares ids rather than array
	 * positions. No entry has id 76, so from id 77 on the array index is one less than the id:
	 * entries[76] holds id 77. Many codes map to the same pair; for example 1, 7 and 17 all give
	 * "0200" with "000000". Several entries carry six spaces as their processing code instead of
	 * digits.
	 */
	public static TransactionEntry[] entries = new TransactionEntry[]{
 	//     code, message type, processing code
		new TransactionEntry (0 , "0200",  "310000"),
		new TransactionEntry (1 , "0200",  "000000"),
		new TransactionEntry (2 , "0200",  "200000"),
		new TransactionEntry (3 , "0220",  "200000"),
		new TransactionEntry (4 , "0100",  "030000"),
		new TransactionEntry (5 , "0100",  "200000"),
		new TransactionEntry (6 , "0220",  "000000"),
		new TransactionEntry (7 , "0200",  "000000"),
		new TransactionEntry (8 , "0200",  "200000"),
		new TransactionEntry (9 , "0220",  "000000"),
		new TransactionEntry (10 , "0220",  "090000"),
		new TransactionEntry (11 , "0800",  "      "),
		new TransactionEntry (12 , "0820",  "      "),
		new TransactionEntry (13 , "0200",  "200000"),
		new TransactionEntry (14 , "0200",  "200000"),
		new TransactionEntry (15 , "0220",  "000000"),
		new TransactionEntry (16 , "0220",  "000000"),
		new TransactionEntry (17 , "0200",  "000000"),
		new TransactionEntry (18 , "0200",  "200000"),
		new TransactionEntry (19 , "0220",  "200000"),
		new TransactionEntry (20 , "0200",  "000000"),
		new TransactionEntry (21 , "0200",  "200000"),
		new TransactionEntry (22 , "0200",  "310000"),
		new TransactionEntry (23 , "0220",  "200000"),
		new TransactionEntry (24 , "0200",  "000000"),
		new TransactionEntry (25 , "0200",  "200000"),
		new TransactionEntry (26 , "0200",  "000000"),
		new TransactionEntry (27 , "0200",  "200000"),
		new TransactionEntry (28 , "0220",  "200000"),
		new TransactionEntry (29 , "0100",  "030000"),
		new TransactionEntry (30 , "0100",  "200000"),
		new TransactionEntry (31 , "0200",  "000000"),
		new TransactionEntry (32 , "0200",  "200000"),
		new TransactionEntry (33 , "0220",  "000000"),
		new TransactionEntry (34 , "0100",  "330000"),
		new TransactionEntry (35 , "0200",  "000000"),
		new TransactionEntry (36 , "0220",  "200000"),
		new TransactionEntry (37 , "0200",  "630000"),
		new TransactionEntry (38 , "0200",  "170000"),
		new TransactionEntry (39 , "0200",  "600000"),
		new TransactionEntry (40 , "0200",  "620000"),
		new TransactionEntry (41 , "0100",  "330000"),
		new TransactionEntry (42 , "0200",  "630000"),
		new TransactionEntry (43 , "0220",  "630000"),
		new TransactionEntry (44 , "0200",  "400000"),
		new TransactionEntry (45 , "0820",  "      "),
		new TransactionEntry (46 , "0200",  "000000"),
		new TransactionEntry (47 , "0200",  "200000"),
		new TransactionEntry (48 , "0220",  "200000"),
		new TransactionEntry (49 , "0100",  "030000"),
		new TransactionEntry (50 , "0100",  "200000"),
		new TransactionEntry (51 , "0200",  "000000"),
		new TransactionEntry (52 , "0200",  "200000"),
		new TransactionEntry (53 , "0220",  "000000"),
		new TransactionEntry (54 , "0200",  "310000"),
		new TransactionEntry (55 , "0320",  "      "),
		new TransactionEntry (56 , "0200",  "000000"),
		new TransactionEntry (57 , "0620",  "      "),
		new TransactionEntry (58 , "0820",  "      "),
		new TransactionEntry (59 , "0500",  "      "),
		new TransactionEntry (60 , "0320",  "      "),
		new TransactionEntry (61 , "0320",  "      "),
		new TransactionEntry (62 , "0320",  "      "),
		new TransactionEntry (63 , "0320",  "      "),
		new TransactionEntry (64 , "0320",  "      "),
		new TransactionEntry (65 , "0320",  "      "),
		new TransactionEntry (66 , "0320",  "      "),
		new TransactionEntry (67 , "0320",  "      "),
		new TransactionEntry (68 , "0320",  "      "),
		new TransactionEntry (69 , "0800",  "      "),
		new TransactionEntry (70 , "0820",  "      "),
		new TransactionEntry (71 , "0820",  "      "),
		new TransactionEntry (72 , "0800",  "      "),
		new TransactionEntry (73 , "0800",  "      "),
		new TransactionEntry (74 , "0800",  "      "),
		new TransactionEntry (75 , "0800",  "      "),
		new TransactionEntry (77 , "0200",  "010200"),
		new TransactionEntry (78 , "0200",  "020200"),
		new TransactionEntry (79 , "0220",  "210000"),
		new TransactionEntry (80 , "0200",  "010100"),
		new TransactionEntry (81 , "0200",  "020100"),
		new TransactionEntry (82 , "0220",  "210000"),
		new TransactionEntry (83 , "0200",  "110000"),
		new TransactionEntry (84 , "0200",  "120000"),
	};
	
	/**
	 * Null when transCode has no entry (for example 76). Otherwise returns the entry's
	 * messageType array itself, not a copy.
	 */
	public static byte[] getMessageType(int transCode){
		TransactionEntry entry = findEntry(transCode);
		// The null check makes an unknown code return null instead of throwing a
		// NullPointerException on the field access.
		return entry == null? null : entry.messageType;		
	}
	
	/**
	 * Null when transCode has no entry. Otherwise returns the entry's processCode array itself,
	 * not a copy.
	 */
	public static byte[] getProcessCode(int transCode){
		TransactionEntry entry = findEntry(transCode);
		// Uses the same lookup as getMessageType, so both getters agree on which codes exist and
		// both return null for the same ones.
		return entry == null? null : entry.processCode;	}
	
	/**
	 * Linear search over the whole table on every call, returning the shared TransactionEntry
	 * instance itself. The first matching entry wins, so if two entries ever shared an id, the
	 * later one could never be found.
	 */
	public static TransactionEntry findEntry(int transCode){		
		for(TransactionEntry e : entries){
			if(transCode == e.id){
				return e;
			}
			
		}
		
		// Reached for any id not in the table, such as 76, negative values or anything above 84.
		return null;		
	}
	
	
}
