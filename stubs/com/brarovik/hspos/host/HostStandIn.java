// Stand-in for the bank's host: a TLS server on 127.0.0.1 that reads each ISO 8583 request as the terminal frames it and answers it.
package com.brarovik.hspos.host;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.brarovik.util.TlvUtils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers sign-in (0800 with working keys under the terminal master key), financial requests
 * (0100/0200/0220 against a per-card balance and a per-terminal ledger; QR pay against per-terminal
 * orders), reversals (0400),
 * settlement (0500, comparing the terminal's totals with the ledger), uploads (0320/0620) and
 * management messages (0820, downloads, master-key download). Requests carrying a MAC are checked
 * with the terminal's MAC key and answered with a MAC.
 */
public class HostStandIn implements Runnable {
	private static final long OPENING_BALANCE = 10000000L;
	/** The most a card may hold after a magstripe load. */
	private static final long LOAD_LIMIT = 20000000L;
	/** An installment's fee: per mille of the amount, for each term. */
	private static final long FEE_PER_MILLE_A_TERM = 5;
	/** The points a card holds until a bonus sale spends them; a point pays one fen. */
	private static final long OPENING_POINTS = 2000L;
	/** The most a card's e-cash may hold. */
	private static final long EC_LIMIT = 100000L;

	private final byte[] tmk;
	private final byte[] transportKey;
	private final ServerSocket server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, byte[][]> workingKeys = new HashMap<>();
	/** Per terminal: trace -> {amount, +1 debit / -1 credit[, 1 when in neither of the terminal's totals]}. */
	private final Map<String, Map<Integer, long[]>> ledgers = new HashMap<>();
	private final Map<String, Long> balances = new HashMap<>();
	private final Map<String, Long> points = new HashMap<>();
	private int referenceCounter = 0;
	/** QR pay orders per terminal: order number -> {amount, 1 paid / 0 waiting, amount refunded, 1 WeChat / 0 Alipay, trace}. */
	private final Map<String, Map<String, long[]>> orders = new HashMap<>();

	/**
	 * Listens on 127.0.0.1 at the given port (0 picks a free one). tmk is the terminal master key
	 * (16 bytes) that the pinpad holds; transportKey (16 bytes) carries it in a master-key
	 * download. The JVM's default trust store is pointed at this host's self-signed certificate.
	 */
	public HostStandIn(int port, byte[] tmk, byte[] transportKey) throws IOException, GeneralSecurityException {
		this.tmk = tmk;
		this.transportKey = transportKey;
		File dir = File.createTempFile("hspos-host", "");
		dir.delete();
		dir.mkdirs();
		char[] password = Long.toHexString(random.nextLong()).toCharArray();
		File keys = new File(dir, "host.p12");
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
				"-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "host", "-dname", "CN=127.0.0.1",
				"-ext", "san=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12", "-keystore", keys.getPath(),
				"-storepass", new String(password)).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		try {
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed");
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			keyStore.load(in, password);
		}
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("host", keyStore.getCertificate("host"));
		File trustFile = new File(dir, "trust.p12");
		try (OutputStream out = new FileOutputStream(trustFile)) {
			trust.store(out, password);
		}
		System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		server = context.getServerSocketFactory().createServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(this, "host-stand-in");
		t.setDaemon(true);
		t.start();
	}

	private static HostStandIn running;

	/** start(0): any free port. */
	public static int start() throws IOException, GeneralSecurityException {
		return start(0);
	}

	/**
	 * Starts the host on 127.0.0.1 and returns its port. The terminal master key is the one the
	 * pinpad stand-in preloads (system property hspos.pinpad.tmk, 32 hex digits); when none is set,
	 * the host issues one there. The transport key of a master-key download is the terminal's: 16
	 * zero bytes.
	 */
	public static synchronized int start(int port) throws IOException, GeneralSecurityException {
		String tmk = System.getProperty("hspos.pinpad.tmk", "");
		if (tmk.length() != 32) {
			byte[] issued = new byte[16];
			new SecureRandom().nextBytes(issued);
			tmk = hexText(issued);
			System.setProperty("hspos.pinpad.tmk", tmk);
		}
		stop();
		running = new HostStandIn(port, hex(tmk), new byte[16]);
		return running.server.getLocalPort();
	}

	/** The customer's phone pays the waiting order whose shown code (field 62) it read; false when none waits under it. */
	public static synchronized boolean pay(String code) {
		if (running != null) {
			synchronized (running) {
				for (Map<String, long[]> mine : running.orders.values()) {
					long[] order = mine.get(code);
					if (order != null && order[1] == 0) {
						order[1] = 1;
						return true;
					}
				}
			}
		}
		return false;
	}

	public static synchronized void stop() throws IOException {
		if (running != null) {
			running.server.close();
			running = null;
		}
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket socket = server.accept();
				Thread t = new Thread(() -> serve(socket), "host-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!server.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** Each request: 2-byte length, then the message; the connection stays until the terminal closes it. */
	private void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			while (true) {
				int length;
				try {
					length = in.readUnsignedShort();
				} catch (EOFException e) {
					return;
				}
				byte[] request = new byte[length];
				in.readFully(request);
				byte[] reply = answer(request);
				out.writeShort(reply.length);
				out.write(reply);
				out.flush();
			}
		} catch (IOException e) {
			// the terminal closed or dropped the connection
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The reply to one request (both without the 2-byte length). */
	public synchronized byte[] answer(byte[] data) throws GeneralSecurityException {
		IsoMessage req = IsoMessage.parse(data, data.length);
		IsoMessage rsp = new IsoMessage();
		System.arraycopy(req.tpdu, 0, rsp.tpdu, 0, 1);
		System.arraycopy(req.tpdu, 3, rsp.tpdu, 1, 2);
		System.arraycopy(req.tpdu, 1, rsp.tpdu, 3, 2);
		rsp.header[0] = 0x61;
		rsp.header[1] = 0x31;
		rsp.type[0] = req.type[0];
		rsp.type[1] = (byte) (req.type[1] + 0x10);
		for (int field : new int[] { 2, 3, 4, 11, 25, 41, 42, 49, 60 }) {
			rsp.copy(req, field);
		}
		Date now = new Date();
		rsp.setDigits(12, new SimpleDateFormat("HHmmss").format(now));
		rsp.setDigits(13, new SimpleDateFormat("MMdd").format(now));
		String tid = req.ascii(41);
		String type = String.format("%02X%02X", req.type[0], req.type[1]);
		String process = req.digits(3);
		String code = "00";
		byte[][] keys = workingKeys.get(tid);
		if (req.has(64) && (keys == null || !java.util.Arrays.equals(mac(keys[1], data, 11, data.length - 8 - 11),
				req.fields[64]))) {
			code = "A0";
		} else if (type.equals("0800") || type.equals("0820")) {
			code = manage(req, rsp, tid, req.digits(60));
		} else if (type.equals("0500")) {
			settle(req, rsp, tid);
		} else if (type.equals("0400")) {
			Map<Integer, long[]> ledger = ledgers.get(tid);
			long[] entry = ledger == null ? null : ledger.remove(Integer.parseInt(req.digits(11)));
			if (entry != null) {
				adjustBalance(card(req), entry[1] * entry[0]);
			}
		} else if (type.equals("0100") || type.equals("0200") || type.equals("0220")) {
			code = financial(req, rsp, tid, type, process);
		}
		rsp.setAscii(39, code);
		if (req.has(64) && code.equals("00")) {
			rsp.setBinary(64, new byte[8]);
			byte[] reply = rsp.pack();
			System.arraycopy(mac(keys[1], reply, 11, reply.length - 8 - 11), 0, reply, reply.length - 8, 8);
			return reply;
		}
		return rsp.pack();
	}

	private String financial(IsoMessage req, IsoMessage rsp, String tid, String type, String process)
			throws GeneralSecurityException {
		String pan = card(req);
		String script = null;
		long amount = req.has(4) ? Long.parseLong(req.digits(4)) : 0;
		if (process.matches("(01|02|11|12|21).*")) {
			String code = qrPay(req, rsp, tid, process, amount);
			if (!code.equals("00")) {
				return code;
			}
		} else if (process.startsWith("31")) {
			long balance = balance(pan);
			rsp.setAscii(54, "1002156" + (balance < 0 ? "D" : "C") + String.format("%012d", Math.abs(balance)));
		} else if (req.has(55) && process.matches("(17|60|62|63).*")) {
			// e-cash loads (63 cash, 60 from the card's own account, 62 from the account of the card in
			// field 2 to the card in field 62) and the void of a cash load (17): the issuer's script sets
			// the card's new e-cash balance (9F79 of field 55 plus or minus the amount)
			long ec = Long.parseLong("0" + hexText(chipData(req, "9F79")));
			long after = process.startsWith("17") ? ec - amount : ec + amount;
			if (after < 0 || after > EC_LIMIT) {
				return "61";
			}
			if (process.matches("(60|62).*")) {
				if (balance(pan) < amount) {
					return "51";
				}
				adjustBalance(pan, -amount);
			} else if (process.startsWith("63")) {
				ledgers.computeIfAbsent(tid, k -> new HashMap<>()).put(Integer.parseInt(req.digits(11)), new long[] { amount, -1 });
			}
			script = "9F180400000001" + "860B04DA9F7906" + String.format("%012d", after);
		} else if (process.startsWith("33")) {
			// before a magstripe load: what the card may still take, up to its load limit
			rsp.setBinary(62, String.format("%012d", Math.max(0, LOAD_LIMIT - balance(pan))).getBytes());
		} else if (!type.equals("0100")) {
			Map<Integer, long[]> ledger = ledgers.computeIfAbsent(tid, k -> new HashMap<>());
			int trace = Integer.parseInt(req.digits(11));
			// the terminal's totals leave out the mobile chip sale, void and refund [46]-[48]: 60.1 22, 23 or 25
			// under condition 00 with no partial-approval digit 60.6
			long uncounted = req.digits(25).equals("00") && req.digits(60).matches("2[235]\\d{11}") ? 1 : 0;
			if (process.startsWith("00")) {
				if (type.equals("0200") && balance(pan) < amount) {
					return "51";
				}
				if (req.digits(60).startsWith("32")) {
					// an offline settle's adjust [16] (60.1 32) takes the place of its original (trace in 61.2)
					long[] original = ledger.remove(Integer.parseInt(req.digits(61).substring(6, 12)));
					adjustBalance(pan, original == null ? 0 : original[0]);
				}
				ledger.put(trace, new long[] { amount, 1, uncounted });
				adjustBalance(pan, -amount);
				// installment [17] and issuer bonus [20] sales (condition codes 64, 65): their details in field 62
				if (req.digits(25).equals("64") && req.ascii(62).length() >= 34) {
					rsp.setBinary(62, installment(amount, req.ascii(62)).getBytes());
				} else if (req.digits(25).equals("65")) {
					rsp.setBinary(62, bonus(pan, amount).getBytes());
					rsp.setAscii(54, String.format("1002156C%012d", points.get(pan)));
				}
			} else if (process.startsWith("20")) {
				// a void, like a refund, is a credit of its own, as the terminal totals it
				ledger.put(trace, new long[] { amount, -1, uncounted });
				adjustBalance(pan, amount);
			} else if (process.startsWith("63")) {
				// magstripe cash load: the cash stays with the merchant, the card is credited
				if (amount > LOAD_LIMIT - balance(pan)) {
					return "61";
				}
				ledger.put(trace, new long[] { amount, -1 });
				adjustBalance(pan, amount);
			} else if (process.startsWith("40") && req.has(62)) {
				// magstripe account load: from the card swiped first to the card in field 62
				String in = new String(req.fields[62]);
				if (balance(pan) < amount || amount > LOAD_LIMIT - balance(in)) {
					return "51";
				}
				adjustBalance(pan, -amount);
				adjustBalance(in, amount);
			}
		}
		if (req.has(55)) {
			// issuer authentication data (ARPC and response code) and any script (template 72), for the chip
			byte[] arpc = des(tmk, java.util.Arrays.copyOf(chipData(req, "9F26"), 8), true);
			rsp.setBinary(55, hex("910A" + hexText(arpc) + "3030" + (script == null ? "" : String.format("72%02X", script.length() / 2) + script)));
		}
		Date now = new Date();
		rsp.setAscii(37, new SimpleDateFormat("HHmmss").format(now) + String.format("%06d", ++referenceCounter % 1000000));
		rsp.setAscii(38, String.format("%06d", random.nextInt(1000000)));
		rsp.setDigits(15, new SimpleDateFormat("MMdd").format(now));
		rsp.setAscii(63, "CUP");
		return "00";
	}

	/**
	 * An installment sale's terms, from its field 62 (terms n2, product code, '1', fee payment method: 0 at once,
	 * 1 by term): first-term amount n12 (the remainder of the split goes in the first term), currency n3, fee
	 * n12, bonus points n12, fee payment method n1, first-term fee n12, per-term fee n12.
	 */
	private static String installment(long amount, String request) {
		int terms = Math.max(1, Integer.parseInt(request.substring(0, 2).trim()));
		long fee = amount * FEE_PER_MILLE_A_TERM / 1000 * terms;
		long perTermFee = request.charAt(33) == '0' ? 0 : fee / terms;
		return String.format("%012d156%012d%012d%c%012d%012d", amount - amount / terms * (terms - 1), fee, 0L,
				request.charAt(33), fee - perTermFee * (terms - 1), perTermFee);
	}

	/**
	 * An issuer bonus sale: the card's points pay what they can; points redeemed n10, amount the cardholder pays
	 * n12 (the points left go in field 54, as a balance does).
	 */
	private String bonus(String pan, long amount) {
		long held = points.getOrDefault(pan, OPENING_POINTS);
		long used = Math.min(held, amount);
		points.put(pan, held - used);
		adjustBalance(pan, used);
		return String.format("%010d%012d", used, amount - used);
	}

	/**
	 * QR pay, by processing code: 01 pay with the customer's code (field 46), 02 show a code to pay (the
	 * third and fourth digits: 02 WeChat, 01 Alipay), 11 query an order, 12 query the last order by its
	 * trace, 21 refund. The order number goes in field 20 both ways. A customer's code pays at once; a
	 * shown code (field 62) leaves the order waiting for the customer's phone, and a query of a waiting
	 * order answers 30. The first byte of field 60 in an answer about an order names its wallet (1 WeChat).
	 */
	private String qrPay(IsoMessage req, IsoMessage rsp, String tid, String process, long amount) {
		Map<String, long[]> mine = orders.computeIfAbsent(tid, k -> new HashMap<>());
		String kind = process.substring(0, 2);
		String number = req.ascii(20);
		if (kind.equals("01") || kind.equals("02")) {
			if (kind.equals("01") && req.ascii(46).isEmpty()) {
				return "12";
			}
			number = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%06d", ++referenceCounter % 1000000);
			mine.put(number, new long[] { amount, kind.equals("01") ? 1 : 0, 0, process.startsWith("02", 2) ? 1 : 0,
					Long.parseLong(req.digits(11)) });
			rsp.setAscii(20, number);
			if (kind.equals("02")) {
				rsp.setAscii(62, number);
			}
			return "00";
		}
		if (kind.equals("12")) {
			for (Map.Entry<String, long[]> e : mine.entrySet()) {
				if (number.matches("\\d+") && e.getValue()[4] == Long.parseLong(number)) {
					number = e.getKey();
					break;
				}
			}
		}
		long[] order = mine.get(number);
		if (order == null) {
			return "25";
		}
		rsp.setAscii(20, number);
		rsp.setDigits(60, order[3] == 1 ? "01" : "00");
		if (order[1] == 0) {
			return "30";
		}
		if (kind.equals("21")) {
			if (amount > order[0] - order[2]) {
				return "13";
			}
			order[2] += amount;
		}
		return "00";
	}

	/**
	 * The bank's chip applications (IC parameters): AID, then its own parameters as two-byte-tag TLV: application
	 * version 9F09, floor limit 9F1B (binary), e-cash limit 9F7B (BCD fen).
	 */
	private static final String[][] APPLICATIONS = {
			{ "A000000333010101", "9F090200309F1B04000000009F7B06000000100000" }, // debit
			{ "A000000333010102", "9F090200309F1B04000000009F7B06000000000000" }, // credit
			{ "A000000333010106", "9F090200309F1B04000027109F7B06000000100000" } }; // quasi-credit / e-cash
	/**
	 * What every application shares: partial match DF01, TAC default DF11 / online DF12 / denial DF13, threshold
	 * DF15, target percentages DF16/DF17, default DDOL DF14 (9F37 04), online PIN supported DF18, contactless
	 * floor limit DF19, transaction limit DF20, CVM limit DF21 (BCD fen).
	 */
	private static final String AID_PARAMETERS = "DF010100DF1105D84000A800DF1205D84004F800DF13050010000000"
			+ "DF150400000000DF160100DF170100DF14039F3704DF180101DF1906000000050000DF2006000000100000DF2106000000030000";

	/** 0800/0820 by field 60.3: sign-in with working keys, master-key download, downloads, others. */
	private String manage(IsoMessage req, IsoMessage rsp, String tid, String field60) throws GeneralSecurityException {
		String management = field60.length() >= 11 ? field60.substring(8, 11) : "";
		if (management.equals("003")) {
			if (tmk.length != 16) {
				return "96";
			}
			byte[] pik = new byte[16];
			byte[] mak = new byte[8];
			random.nextBytes(pik);
			random.nextBytes(mak);
			workingKeys.put(tid, new byte[][] { pik, mak });
			byte[] keys = new byte[40];
			System.arraycopy(des(tmk, pik, true), 0, keys, 0, 16);
			System.arraycopy(des(pik, new byte[8], true), 0, keys, 16, 4);
			System.arraycopy(des(tmk, mak, true), 0, keys, 20, 8);
			System.arraycopy(des(mak, new byte[8], true), 0, keys, 36, 4);
			rsp.setBinary(62, keys);
		} else if (management.equals("630")) {
			if (tmk.length != 16) {
				return "96";
			}
			byte[] tmkData = new byte[20];
			System.arraycopy(des(transportKey, tmk, true), 0, tmkData, 0, 16);
			System.arraycopy(des(tmk, new byte[8], true), 0, tmkData, 16, 4);
			rsp.setBinary(62, tmkData);
		} else if (management.equals("360")) {
			// the host's communication parameters: timeout, redials, resends
			rsp.setBinary(62, "1260133233".getBytes());
		} else if (management.equals("382")) {
			// IC parameter status: status 1, then the applications from the count the terminal holds ("1" + 2 digits)
			StringBuilder list = new StringBuilder("31");
			for (int i = Integer.parseInt(req.ascii(62).substring(1)); i < APPLICATIONS.length; i++) {
				list.append(String.format("9F06%02X", APPLICATIONS[i][0].length() / 2)).append(APPLICATIONS[i][0]);
			}
			rsp.setBinary(62, hex(list.length() > 2 ? list.toString() : "30"));
		} else if (management.equals("380")) {
			// one application's IC parameters, asked for as 9F06 len AID: status 1, then its two-byte-tag TLVs
			String asked = hexText(req.fields[62]);
			for (String[] application : APPLICATIONS) {
				if (asked.equals(String.format("9F06%02X", application[0].length() / 2) + application[0])) {
					rsp.setBinary(62, hex("31" + asked + application[1] + AID_PARAMETERS));
				}
			}
			return rsp.has(62) ? "00" : "25";
		} else if (management.matches("3[6-9].")) {
			// other status and table downloads (and the IC parameters' closing 381): no public keys or lists wait;
			// a blacklist reply carries the position asked from (3 digits) before its entries
			String from = management.startsWith("39") ? (req.has(62) ? req.ascii(62) : "000") : "";
			rsp.setBinary(62, ("0" + from).getBytes());
		}
		return "00";
	}

	/** 0500: the terminal's domestic totals against the ledger; result digit 1 = balanced, 2 = not. */
	private void settle(IsoMessage req, IsoMessage rsp, String tid) {
		Map<Integer, long[]> ledger = ledgers.remove(tid);
		long debit = 0, credit = 0;
		int debits = 0, credits = 0;
		if (ledger != null) {
			for (Iterator<long[]> it = ledger.values().iterator(); it.hasNext();) {
				long[] e = it.next();
				if (e.length > 2 && e[2] == 1) {
					continue;
				}
				if (e[1] > 0) {
					debit += e[0];
					debits++;
				} else {
					credit += e[0];
					credits++;
				}
			}
		}
		String totals = req.digits(48);
		if (totals.length() < 62) {
			return;
		}
		String ours = String.format("%012d%03d%012d%03d", debit, debits, credit, credits);
		char domestic = totals.substring(0, 30).equals(ours) ? '1' : '2';
		char foreign = totals.substring(31, 61).matches("0*") ? '1' : '2';
		rsp.setDigits(48, totals.substring(0, 30) + domestic + totals.substring(31, 61) + foreign);
		rsp.setDigits(15, new SimpleDateFormat("MMdd").format(new Date()));
	}

	private static String card(IsoMessage req) {
		if (req.has(2)) {
			return req.digits(2);
		}
		String track2 = req.digits(35);
		int separator = track2.indexOf('D');
		return separator < 0 ? track2 : track2.substring(0, separator);
	}

	/** What the card holds: its opening balance until a transaction moves it. */
	private long balance(String pan) {
		return balances.getOrDefault(pan, OPENING_BALANCE);
	}

	private void adjustBalance(String pan, long delta) {
		balances.put(pan, balance(pan) + delta);
	}

	/** The value of a chip data tag of the request's field 55 (hex), empty when absent. */
	private static byte[] chipData(IsoMessage req, String tag) {
		byte[] value = TlvUtils.findValue(req.fields[55], hex(tag));
		return value == null ? new byte[0] : value;
	}

	/** ECB DES (8-byte key) or two-key triple DES (16-byte key). */
	static byte[] des(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
		byte[] k = key;
		String algorithm = "DES";
		if (key.length == 16) {
			k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
			algorithm = "DESede";
		}
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, algorithm));
		return cipher.doFinal(data);
	}

	/**
	 * The terminal's MAC: XOR of the 8-byte blocks, as 16 hex characters; the first 8 encrypted,
	 * XORed with the last 8, encrypted again; the first 8 hex characters of that.
	 */
	static byte[] mac(byte[] mak, byte[] data, int offset, int length) throws GeneralSecurityException {
		byte[] block = new byte[8];
		for (int i = 0; i < length; i++) {
			block[i % 8] ^= data[offset + i];
		}
		byte[] text = hexText(block).getBytes();
		byte[] first = new byte[8];
		System.arraycopy(text, 0, first, 0, 8);
		byte[] step = des(mak, first, true);
		for (int i = 0; i < 8; i++) {
			step[i] ^= text[8 + i];
		}
		byte[] result = new byte[8];
		System.arraycopy(hexText(des(mak, step, true)).getBytes(), 0, result, 0, 8);
		return result;
	}

	private static String hexText(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02X", x));
		}
		return sb.toString();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	/** java ... HostStandIn [port]: serves until stopped; hspos.pinpad.tmk is the terminal's master key. */
	public static void main(String[] args) throws Exception {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 7210);
		System.out.println("host stand-in on 127.0.0.1:" + port + ", master key " + System.getProperty("hspos.pinpad.tmk") + ", trust store "
				+ System.getProperty("javax.net.ssl.trustStore"));
		Thread.currentThread().join();
	}
}
