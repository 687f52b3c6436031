package com.brarovik.hspos.iso;

/**
 * The field formats IsoPackager uses when the packet buffer has no table of its own, indexed by
 * field number (0 message type, 1 bitmap, 2..64 data fields, 65 spare).
 */
public class DefaultFields {
	public static final FieldDef[] TABLE = {
		new FieldDef(4, 4),    // 0 message type
		new FieldDef(0, 64),   // 1 bitmap
		new FieldDef(5, 19),   // 2 primary account number
		new FieldDef(4, 6),    // 3 processing code
		new FieldDef(4, 12),   // 4 amount
		new FieldDef(4, 12),   // 5
		new FieldDef(4, 12),   // 6
		new FieldDef(4, 10),   // 7
		new FieldDef(4, 8),    // 8
		new FieldDef(4, 8),    // 9
		new FieldDef(4, 8),    // 10
		new FieldDef(4, 6),    // 11 trace number
		new FieldDef(4, 6),    // 12 local time hhmmss
		new FieldDef(4, 4),    // 13 local date MMDD
		new FieldDef(4, 4),    // 14 expiry YYMM
		new FieldDef(4, 4),    // 15 settlement date
		new FieldDef(4, 4),    // 16
		new FieldDef(4, 4),    // 17
		new FieldDef(4, 4),    // 18
		new FieldDef(4, 3),    // 19
		new FieldDef(13, 99),  // 20 auth code / QR data
		new FieldDef(4, 3),    // 21
		new FieldDef(4, 3),    // 22 entry mode
		new FieldDef(4, 3),    // 23 card sequence number
		new FieldDef(4, 3),    // 24
		new FieldDef(4, 2),    // 25 condition code
		new FieldDef(4, 2),    // 26 PIN capture code
		new FieldDef(4, 1),    // 27
		new FieldDef(12, 9),   // 28
		new FieldDef(12, 9),   // 29
		new FieldDef(12, 9),   // 30
		new FieldDef(12, 9),   // 31
		new FieldDef(5, 11),   // 32 acquirer id
		new FieldDef(5, 11),   // 33
		new FieldDef(13, 28),  // 34
		new FieldDef(5, 37),   // 35 track 2
		new FieldDef(6, 104),  // 36 track 3
		new FieldDef(12, 12),  // 37 reference number
		new FieldDef(12, 6),   // 38 authorisation code
		new FieldDef(12, 2),   // 39 response code
		new FieldDef(12, 3),   // 40
		new FieldDef(12, 8),   // 41 terminal id
		new FieldDef(12, 15),  // 42 merchant id
		new FieldDef(12, 40),  // 43 merchant name
		new FieldDef(13, 25),  // 44 issuer and acquirer ids
		new FieldDef(13, 76),  // 45
		new FieldDef(14, 999), // 46
		new FieldDef(14, 999), // 47
		new FieldDef(6, 322),  // 48 additional data (BCD)
		new FieldDef(12, 3),   // 49 currency code
		new FieldDef(12, 3),   // 50
		new FieldDef(12, 3),   // 51
		new FieldDef(0, 64),   // 52 PIN block
		new FieldDef(4, 16),   // 53 security information
		new FieldDef(14, 40),  // 54 balance
		new FieldDef(10, 255), // 55 ICC data
		new FieldDef(14, 999), // 56
		new FieldDef(14, 999), // 57
		new FieldDef(14, 999), // 58
		new FieldDef(14, 999), // 59
		new FieldDef(6, 17),   // 60 reserved (BCD)
		new FieldDef(6, 29),   // 61 original transaction (BCD)
		new FieldDef(10, 512), // 62 reserved
		new FieldDef(14, 163), // 63 reserved
		new FieldDef(0, 64),   // 64 MAC
		new FieldDef(0, 64),   // 65
	};
}
