/*
 * Turns a province name into the short regional code by trimming one administrative suffix.
 */
package app.util;

/**
 * 省份名称转为应用使用的属地代码（去掉行政区划后缀的简称）
 */
public class ProvinceCodec {

    /**
     * Longer suffixes come first so that, for example, "壮族自治区" is removed whole rather than only
     * its trailing "自治区". Only the first matching suffix is removed.
     */
    private static final String[] SUFFIXES = {"壮族自治区", "回族自治区", "维吾尔自治区", "特别行政区", "自治区", "省", "市"};

    public static String encode(String province) {
        if (province == null || province.trim().isEmpty()) return "未知";
        String name = province.trim();
        for (String suffix : SUFFIXES) {
            // The length check keeps a name made only of a suffix, such as "市", unchanged instead
            // of returning an empty string.
            if (name.endsWith(suffix) && name.length() > suffix.length()) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }
}
