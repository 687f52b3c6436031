package com.brarovik.hspos.bank;

public class BankNames {

    /**
     * Flat pairs: an even index holds a name and the next odd index holds its codes, each four
     * digits, joined by '/'. The length must stay even.
     */
    private static final String[] bankTable = {
            "包商银行", "0479", "北京农村商业", "1418", "北京银行", "0403/6403",

            "渤海银行",
            "0317", "成都农村商业", "1422/6522", "成都银行",
            "0429/6429", "大连银行", "0420", "东莞农村商业", "1415", "东莞银行",
            "0425/0505", "东亚银行", "0320/6320", "佛山顺德农商", "1408/6508",
            "工商银行", "0102", "光大银行", "0303/6303", "广发银行", "0306",
            "广州农村商业", "1405/6505", "广州银行", "0413/6413", "哈尔滨银行",
            "0442/6442", "汉口银行", "0414/0507", "杭州银行", "0423", "恒丰银行",
            "0311", "花旗中国", "0319/2503", "华夏银行", "0304/6304", "徽商银行",
            "0440/6440", "汇丰中国", "0321", "吉林银行", "0406/0451", "建设银行",
            "0105/2507/2527/2533", "江南农村商业", "1460/6460", "江苏银行",
            "0508/0521", "交通银行", "0301", "昆仑银行", "0547", "龙江银行",
            "0416/0492/0533/6416/6492", "民生银行", "0305", "南京银行",
            "0424/6424", "宁波银行", "0408/6408", "农业银行", "0103",
            "平安银行", "0307/0410/0510/0610", "浦发银行", "0310/6310",
            "上海农村商业", "1401/6501", "上海银行", "0401", "盛京银行", "0417",
            "天津农村商业", "1419/6519", "天津银行", "0313/0434", "兴业银行",
            "0309", "邮储银行", "0100", "渣打中国", "0322", "招商银行", "0308",
            "浙商银行", "0316", "中国银行", "0104/2519/4798", "中信银行",
            "0302/6302", "重庆农村商业", "1413/1513", "重庆银行", "0441/6441"};

    /**
     * Returns the bank whose code list holds the first four characters of instId. With no
     * match, or fewer than four characters, instId itself is returned. A null argument throws.
     */
    public static String findBankName(String instId) {
        String bankName = instId;
        if (instId.length() >= 4) {
            String prefix = instId.substring(0, 4);
            // Walks only the code entries, from the end backwards, and stops at index 1. When a
            // prefix sits in two entries, the later entry wins.
            for (int index = bankTable.length - 1; index > 0; index -= 2) {
                int pos = bankTable[index].indexOf(prefix);
                // codes are four digits joined by '/', so a real match starts at a multiple of 5
                if (pos != -1 && pos % 5 == 0) {
                    // Steps back from the code entry to its name.
                    bankName = bankTable[--index];
                    break;
                }
            }
        }
        return bankName;
    }

}
