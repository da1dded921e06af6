/*
 * Checks, in order, the length, the 17 digits (adding up their weighted sum on the way), the birth
 * date and the check code. It returns the reason for the first check that fails, and the empty
 * string when all pass.
 */
package unnamed;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 18 位居民身份证号码校验：17 位数字加 1 位校验码，出生日期 yyyyMMdd 真实存在且不晚于今天，
 * 校验码按 ISO 7064 MOD 11-2 计算（10 记作 X）。
 */
public final class IdCardVerifier {
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODES = "10X98765432";

    private IdCardVerifier() {
    }

    /**
     * @param card 身份证号码
     * @return 合法时返回 ""，否则返回错误原因
     * @throws ParseException 声明给调用方；出生日期无效时返回错误原因而不抛出
     */
    public static String verify(String card) throws ParseException {
        if (card == null || card.length() != 18) {
            return "身份证号码应为18位";
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            char c = card.charAt(i);
            if (c < '0' || c > '9') {
                return "身份证号码前17位应为数字";
            }
            sum += (c - '0') * WEIGHTS[i];
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        // Non-lenient parsing rejects impossible dates, such as month 13, instead of rolling them
        // over.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date birth = format.parse(card.substring(6, 14), position);
        // An index of 8 means all eight date characters were read.
        if (birth == null || position.getIndex() != 8) {
            return "身份证号码中的出生日期无效";
        }
        if (birth.after(new Date())) {
            return "身份证号码中的出生日期晚于今天";
        }
        // sum % 11 picks the expected last character; a remainder of 2 needs 'X', and a lowercase
        // 'x' fails here.
        if (card.charAt(17) != CHECK_CODES.charAt(sum % 11)) {
            return "身份证校验码无效，不是合法的身份证号码";
        }
        return "";
    }
}
