/*
 * Names each processing state with a fixed integer code and finds the constant for a stored code.
 */
package org.zj2.lite.service.constant;

import java.util.Objects;

/**
 * 处理状态
 */
public enum HandleStatusEnum {
    /**
     * Codes below OK's 2 are the unfinished states; the tests' polling loops stop once a code
     * reaches 2.
     */
    WAIT_HANDLE(0),
    HANDLING(1),
    OK(2),
    FAILURE(3),
    ERROR(4),
    CANCELED(5);

    private final Integer code;

    HandleStatusEnum(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    public boolean eq(Integer code) {
        return Objects.equals(this.code, code);
    }

    /**
     * 没有匹配的编码时返回null
     */
    public static HandleStatusEnum get(Integer code) {
        // Uses a linear scan: get(2) gives OK, while get(9) or get(null) gives null, because eq
        // uses Objects.equals.
        for (HandleStatusEnum e : values()) {
            if (e.eq(code)) {
                return e;
            }
        }
        return null;
    }
}
