// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.constant.PasswordValidatorEnum, written from the callers.
package cn.lannolin.ucenter.constant;

/**
 * Password validator types of lifecycle.user.password.validator.type (default "length").
 */
public enum PasswordValidatorEnum {

    CUSTOM("custom"),
    LENGTH("length"),
    NUMBER_LETTER("number_letter"),
    NUMBER_LETTER_SENSITIVE("number_letter_sensitive");

    private final String type;

    PasswordValidatorEnum(String type) {
        this.type = type;
    }

    /**
     * @return the validator of the given type (case ignored), or null for an unknown type
     */
    public static PasswordValidatorEnum parse(String type) {
        for (PasswordValidatorEnum item : values()) {
            if (item.type.equalsIgnoreCase(type)) {
                return item;
            }
        }
        return null;
    }
}
