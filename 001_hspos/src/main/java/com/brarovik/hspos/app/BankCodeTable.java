/*
 * Maps a card-number prefix to a bank name using a fixed table of names and four-digit codes.
 * findBankName tests the first four characters against each code string and falls back to
 * returning its input unchanged.
 */
package com.brarovik.hspos.app;

public class BankCodeTable {
  /**
   * Entries alternate a bank name at an even index with its code string at the next odd index. A
   * code string holds one or more four-digit codes joined by "/", for example "0403/6403".
   */
  private static final String[] bankTable = new String[] {
      "\u5305\u5546\u94F6\u884C", "0479",             //包商银行
      "\u5317\u4EAC\u519C\u6751\u5546\u4E1A", "1418", //北京农村商业
      "\u5317\u4EAC\u94F6\u884C", "0403/6403",        //北京银行
      "\u6E24\u6D77\u94F6\u884C", "0317",             //渤海银行
      "\u6210\u90FD\u519C\u6751\u5546\u4E1A", "1422/6522",     //成都农村商业
      "\u6210\u90FD\u94F6\u884C", "0429/6429",        //成都银行
      "\u5927\u8FDE\u94F6\u884C", "0420",             //大连银行
      "\u4E1C\u839E\u519C\u6751\u5546\u4E1A", "1415", //东莞农村商业
      "\u4E1C\u839E\u94F6\u884C", "0425/0505",        //东莞银行
      "\u4E1C\u4E9A\u94F6\u884C", "0320/6320",        //东亚银行
      "\u4F5B\u5C71\u987A\u5FB7\u519C\u5546", "1408/6508",     //佛山顺德农商
      "\u5DE5\u5546\u94F6\u884C", "0102",             //工商银行
      "\u5149\u5927\u94F6\u884C", "0303/6303",        //光大银行
      "\u5E7F\u53D1\u94F6\u884C", "0306",             //广发银行
      "\u5E7F\u5DDE\u519C\u6751\u5546\u4E1A", "1405/6505",     //广州农村商业
      "\u5E7F\u5DDE\u94F6\u884C", "0413/6413",        //广州银行
      "\u54C8\u5C14\u6EE8\u94F6\u884C", "0442/6442",           //哈尔滨银行
      "\u6C49\u53E3\u94F6\u884C", "0414/0507",        //汉口银行
      "\u676D\u5DDE\u94F6\u884C", "0423",             //杭州银行
      "\u6052\u4E30\u94F6\u884C", "0311",             //恒丰银行
      "\u82B1\u65D7\u4E2D\u56FD", "0319/2503",        //花旗中国
      "\u534E\u590F\u94F6\u884C", "0304/6304",        //华夏银行
      "\u5FBD\u5546\u94F6\u884C", "0440/6440",        //徽商银行
      "\u6C47\u4E30\u4E2D\u56FD", "0321",             //汇丰中国
      "\u5409\u6797\u94F6\u884C", "0406/0451",        //吉林银行
      "\u5EFA\u8BBE\u94F6\u884C", "0105/2507/2527/2533",       //建设银行
      "\u6C5F\u5357\u519C\u6751\u5546\u4E1A", "1460/6460",     //江南农村商业
      "\u6C5F\u82CF\u94F6\u884C", "0508/0521",        //江苏银行
      "\u4EA4\u901A\u94F6\u884C", "0301",             //交通银行
      "\u6606\u4ED1\u94F6\u884C", "0547",             //昆仑银行
      "\u9F99\u6C5F\u94F6\u884C", "0416/0492/0533/6416/6492",  //龙江银行
      "\u6C11\u751F\u94F6\u884C", "0305",             //民生银行
      "\u5357\u4EAC\u94F6\u884C", "0424/6424",        //南京银行
      "\u5B81\u6CE2\u94F6\u884C", "0408/6408",        //宁波银行
      "\u519C\u4E1A\u94F6\u884C", "0103",             //农业银行
      "\u5E73\u5B89\u94F6\u884C", "0307/0410/0510/0610",       //平安银行
      "\u6D66\u53D1\u94F6\u884C", "0310/6310",        //浦发银行
      "\u4E0A\u6D77\u519C\u6751\u5546\u4E1A", "1401/6501",     //上海农村商业
      "\u4E0A\u6D77\u94F6\u884C", "0401",             //上海银行
      "\u76DB\u4EAC\u94F6\u884C", "0417",             //盛京银行
      "\u5929\u6D25\u519C\u6751\u5546\u4E1A", "1419/6519",     //天津农村商业
      "\u5929\u6D25\u94F6\u884C", "0313/0434",        //天津银行
      "\u5174\u4E1A\u94F6\u884C", "0309",             //兴业银行
      "\u90AE\u50A8\u94F6\u884C", "0100",             //邮储银行
      "\u6E23\u6253\u4E2D\u56FD", "0322",             //渣打中国
      "\u62DB\u5546\u94F6\u884C", "0308",             //招商银行
      "\u6D59\u5546\u94F6\u884C", "0316",             //浙商银行
      "\u4E2D\u56FD\u94F6\u884C", "0104/2519/4798",   //中国银行
      "\u4E2D\u4FE1\u94F6\u884C", "0302/6302",        //中信银行
      "\u91CD\u5E86\u519C\u6751\u5546\u4E1A", "1413/1513",     //重庆农村商业
      "\u91CD\u5E86\u94F6\u884C", "0441/6441"};       //重庆银行
  
  /**
   * findKey must be non-null, since its length is read at once. Example: "64031234" gives key
   * "6403", which appears in "0403/6403" at offset 5, so the name just before that entry is
   * returned.
   */
  public static String findBankName(String findKey) {
    // The input itself is the result when it is shorter than four characters or when no code
    // matches.
    String rv = findKey;
    if (findKey.length() >= 4) {
      String key = findKey.substring(0, 4);
      // 代码以 "/" 分隔, 每个占 4 + 1 个字符
      for (int i = bankTable.length - 1; i > 0;) {
        int index = bankTable[i].indexOf(key);
        // An offset that is a multiple of 5 means the key lines up with a whole code (0, 5, 10,
        // ...), not with digits that straddle two codes. indexOf only reports the first place the
        // key occurs in the string.
        if (-1 != index && 0 == index % (4 + 1)) {
          // The pre-decrement moves from the code string back to its name at the even index just
          // before it.
          rv = bankTable[--i];
          break;
        }
        i -= 2;
      }
    }
    
    return rv;
  }
}
