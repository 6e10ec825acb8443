/*
 * Holds the endpoint addresses the app calls, each built by appending a fixed path to baseUrl,
 * plus a separate address for the IP location lookup. baseUrl is taken from the JVM system
 * property cain.baseUrl when that property is set, and otherwise from the built-in default. A run
 * started with the property pointing at another root therefore moves every derived endpoint there.
 * Most entries are request paths, while several name JSON files: Recommend.json, Init.json,
 * Update.json and the seven scheduling/N.json files.
 */
package app.api;

/**
 * Every endpoint constant is static final and is computed once, when the class is initialised,
 * from whatever baseUrl holds at that moment. Assigning a new value to baseUrl later changes none
 * of them, so another root must arrive through the system property before the class is first used.
 * ipUrl is not built from baseUrl and stays a non-final static field, so code can still reassign
 * it. For example, with a baseUrl ending in /app, loginUrl ends in /app/Login and scheduling3Url
 * ends in /app/scheduling/3.json.
 */
public class ApiUrls {
    /**
     * 服务的基本路径
     */
    public static String baseUrl = System.getProperty("cain.baseUrl", "https://api.example/app");
    /**
     * 推荐内容路径
     */
    public static final String recommendJsonUrl = baseUrl + "/Recommend.json";
    /**
     * 初始化路径
     */
    public static final String initUrl = baseUrl + "/Init";
    /**
     * 动漫初始化路径
     */
    public static final String animeInitUrl = baseUrl + "/AnimeInit";
    /**
     * 动漫地址路径
     */
    public static final String animeUrl = baseUrl + "/AnimeUrl";
    /**
     * 选择资源路径
     */
    public static final String selectResourceUrl = baseUrl + "/SelectResource";
    /**
     * 分类路径
     */
    public static final String classifyUrl = baseUrl + "/Classify";
    /**
     * 登录路径
     */
    public static final String loginUrl = baseUrl + "/Login";
    /**
     * 注册路径
     */
    public static final String registerUrl = baseUrl + "/Reg";
    /**
     * 用户喜爱路径
     */
    public static final String userLoveUrl = baseUrl + "/UserLove";
    /**
     * 下载路径
     */
    public static final String downloadUrl = baseUrl + "/Download";
    /**
     * 获取用户详细信息
     */
    public static final String userDetailUrl = baseUrl + "/UserDetail";
    /**
     * 获取用户推荐资源路径
     */
    public static final String userRecommendResourceUrl = baseUrl + "/UserRecommendResource";
    /**
     * 插入弹幕路径
     */
    public static final String insertBarrageUrl = baseUrl + "/InsertBarrage";
    /**
     * 查询弹幕路径
     */
    public static final String selectBarrageUrl = baseUrl + "/SelectBarrage";
    /**
     * 查询评论
     */
    public static final String selectCommentUrl = baseUrl + "/SelectComment";
    /**
     * 邮箱验证
     */
    public static final String emailVerifyUrl = baseUrl + "/EmailVerify";
    /**
     * 插入评论
     */
    public static final String insertCommentUrl = baseUrl + "/InsertComment";
    /**
     * 插入评论回复信息
     */
    public static final String insertSubCommentUrl = baseUrl + "/InsertSubComment";
    /**
     * 获取用户ip
     */
    public static final String userIpAddressUrl = baseUrl + "/UserIpAddress";
    /**
     * 初始化每个TabItem的Url
     */
    public static final String tabItemInitUrl = baseUrl + "/TabItemInit";
    /**
     * 查询二级评论
     */
    public static final String selectSubCommentUrl = baseUrl + "/SelectSubComment";
    /**
     * 获取COS临时密钥
     */
    public static final String cosTemporaryKeyUrl = baseUrl + "/CosTemporaryKey";
    /**
     * 改动用户资料
     */
    public static final String userChangeUrl = baseUrl + "/UserChange";
    /**
     * 插入举报信息
     */
    public static final String insertReportUrl = baseUrl + "/InsertReport";
    /**
     * 漫画初始化
     */
    public static final String comicInitUrl = baseUrl + "/ComicInit";
    /**
     * 漫画地址路径
     */
    public static final String comicUrl = baseUrl + "/ComicUrl";
    /**
     * 观看广告路径
     */
    public static final String watchAdUrl = baseUrl + "/WatchAd";
    /**
     * 催更路径
     */
    public static final String urgeUrl = baseUrl + "/Urge";
    /**
     * 评论举报
     */
    public static final String commentReportUrl = baseUrl + "/CommentReport";
    /**
     * 评论点赞
     */
    public static final String commentHeatUrl = baseUrl + "/CommentHeat";
    /**
     * 找回密码验证邮箱
     */
    public static final String recoverEmailVerifyUrl = baseUrl + "/RecoverEmailVerify";
    /**
     * 重置密码
     */
    public static final String recoverUrl = baseUrl + "/Recover";
    /**
     * 获取随机资源
     */
    public static final String randomResourceUrl = baseUrl + "/RandomResource";
    /**
     * 激活码路径
     */
    public static final String activationCodeUrl = baseUrl + "/ActivationCode";
    /**
     * 分类初始化路径
     */
    public static final String classifyInitUrl = baseUrl + "/ClassifyInit";
    /**
     * 初始化路径JSON网址
     */
    public static final String initJsonUrl = baseUrl + "/Init.json";
    /**
     * 升级文件网址
     */
    public static final String updateJsonUrl = baseUrl + "/Update.json";
    /**
     * 插入观看时间记录路径
     */
    public static final String insertVTimeUrl = baseUrl + "/InsertVTime";
    /**
     * 激活VIP,观看广告路径
     */
    public static final String watchAdVipUrl = baseUrl + "/WatchAdVip";
    /**
     * 排期1
     */
    public static final String scheduling1Url = baseUrl + "/scheduling/1.json";
    /**
     * 排期2
     */
    public static final String scheduling2Url = baseUrl + "/scheduling/2.json";
    /**
     * 排期3
     */
    public static final String scheduling3Url = baseUrl + "/scheduling/3.json";
    /**
     * 排期4
     */
    public static final String scheduling4Url = baseUrl + "/scheduling/4.json";
    /**
     * 排期5
     */
    public static final String scheduling5Url = baseUrl + "/scheduling/5.json";
    /**
     * 排期6
     */
    public static final String scheduling6Url = baseUrl + "/scheduling/6.json";
    /**
     * 排期7
     */
    public static final String scheduling7Url = baseUrl + "/scheduling/7.json";
    /**
     * 资源详细
     */
    public static final String resourceDetailUrl = baseUrl + "/ResourceDetail";
    /**
     * 动画日程路径
     */
    public static final String schedulingListUrl = baseUrl + "/SchedulingList";
    /**
     * 以图搜番（图片放在请求体中）
     */
    public static final String sceneSearchUrl = baseUrl + "/SceneSearch";
    /**
     * IP属地查询（外部服务；运行时可用 -Dcain.ipUrl 指向本地服务）
     */
    public static String ipUrl = System.getProperty("cain.ipUrl", "https://tenapi.cn/v2/getip");
}
