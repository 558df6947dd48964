package com.dalvinia.net.http.userstate;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Creates the values of user variables.
 */
public final class UserVariables {
    private UserVariables() {
    }

    /**
     * Creates a user variable holding the UTF-8 bytes of the given text.
     *
     * @param value the text
     * @return the variable
     */
    public static IUserStateElement create(String value) {
        return new Variable(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Creates a user variable holding a copy of the given bytes.
     *
     * @param value the bytes
     * @return the variable
     */
    public static IUserStateElement create(byte[] value) {
        return new Variable(value.clone());
    }

    private static final class Variable
    implements IUserStateElement {
        Variable(byte[] value) {
            this._value = value;
        }

        @Override
        public byte[] getValue() {
            return this._value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Variable && Arrays.equals(this._value, ((Variable)o)._value);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(this._value);
        }

        @Override
        public String toString() {
            return new String(this._value, StandardCharsets.UTF_8);
        }

        private final byte[] _value;
        private static final long serialVersionUID = 1L;
    }
}
