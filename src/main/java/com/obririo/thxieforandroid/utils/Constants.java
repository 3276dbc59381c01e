/*
 * Holds fixed configuration: login-related strings (SCOPE, REDIRECT_URL, APP_KEY) and five
 * category label arrays, each paired with an ID array of the same length. A label and its ID share
 * an index, so code that shows a label list and needs the chosen category's code reads the ID
 * array at the selected position.
 */
package com.obririo.thxieforandroid.utils;

/**
 * Each ID array follows label order, not numeric order: arrayLifeService[0] "排队" maps to
 * "MO000001" and index 1 "跑腿" maps to "MO000000". Sorting, inserting or removing an entry in one
 * array must be mirrored in its partner. In all five pairs "其他" is the last label and takes the
 * final ID.
 */
public class Constants {

    // 微博类
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,"
                    + "friendships_groups_read,friendships_groups_write,"
                    + "statuses_to_me_read,follow_app_official_microblog,"
                    + "invitation_write";
    /**
     * These are compile-time constants, so their values are copied into every class that reads
     * them, and changing one means rebuilding those classes. SCOPE is one comma-separated string
     * with no spaces.
     */
    public static final String REDIRECT_URL = "http://www.sina.com";
    public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";

    //生活服务
    public static  String[] arrayLifeService = {"排队", "跑腿", "送餐", "送药",
            "送食材", "拼吃", "拼团", "拼玩", "拼住", "代养", "代收件", "小工",
            "兼职", "抢车位", "货运", "代购", "顺风车", "顺丰快递",
            "医院挂号", "租用品", "其他"};

    //技术服务
    public static  String[] arrayTechService = {"开换锁", "陪护护理",
            "导游陪游", "月嫂", "保洁", "保姆", "医生", "美工设计",
            "法律事务", "日常维修", "汽车服务", "摄影摄像", "婚礼活动",
            "创意策划", "网站服务", "室内装修", "其他"};

    //求助问题
    public static  String[] arrayQuestionService = {"学术问答", "儿科问答", "孕妇问答", "医学问答",
            "养生问答", "情感问答", "其他"};

    //卖家信息
    public static  String[] arraySeller = {"物品交易", "作品拍卖",
            "废品处理", "商品折扣", "个人求职", "寻求合作", "出租东西", "海外服务",
            "闲置车子", "闲置房子", "其他"};

    //帮忙模块
    public static  String[] arrayWelfare = {"寻人", "寻物", "志愿者活动",
            "爱心接力", "其他"};

    /**
     * 生活服务 ID，与 arrayLifeService 按下标一一对应
     */
    public static  String[] arrayLifeServiceID = {"MO000001", "MO000000", "MO000002",
            "MO000003", "MO000004", "MO000005", "MO000007", "MO000009", "MO000010",
            "MO000011", "MO000012", "MO000013", "MO000014", "MO000008",
            "MO000006", "MO000016", "MO000017", "MO000018", "MO000019", "MO000020",
            "MO000015",};

    /**
     * 技术服务 ID，与 arrayTechService 按下标一一对应
     */
    public static  String[] arrayTechServiceID = {"MO001000", "MO001001", "MO001002",
            "MO001003", "MO001004", "MO001005", "MO001006", "MO001007", "MO001008",
            "MO001009", "MO001010", "MO001011", "MO001012", "MO001013", "MO001014",
            "MO001016", "MO001015"};

    /**
     * 求助 - ID
     */
    public static  String[] arrayQuestionServiceID = {"MO002000", "MO002001",
            "MO002002", "MO002003", "MO002004", "MO002005", "MO002006"
    };

    /**
     * 商家ID
     */
    public static  String[] arraySellerID = {"MO010000", "MO010001",
            "MO010002", "MO010003", "MO010004", "MO010005", "MO010007",
            "MO010008", "MO010009", "MO0100010", "MO010006",};

    /**
     * 帮忙模块 ID，与 arrayWelfare 按下标一一对应
     */
    public static  String[] arrayWelfareID = {"MO020000", "MO020001", "MO020002",
            "MO020003", "MO020004"};

}
