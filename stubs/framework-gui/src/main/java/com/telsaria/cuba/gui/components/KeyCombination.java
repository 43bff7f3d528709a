/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import java.util.Arrays;
import java.util.Locale;

/** A keyboard shortcut: a key with modifiers, parsed from text like "CTRL-ALT-S". */
public class KeyCombination {

    private final Key key;
    private final Modifier[] modifiers;

    public KeyCombination(Key key, Modifier... modifiers) {
        this.key = key;
        this.modifiers = modifiers;
    }

    public Key getKey() {
        return key;
    }

    public Modifier[] getModifiers() {
        return modifiers;
    }

    public static KeyCombination create(String keyString) {
        String[] parts = keyString.toUpperCase(Locale.ROOT).split("-");
        Modifier[] modifiers = new Modifier[parts.length - 1];
        for (int i = 0; i < parts.length - 1; i++) {
            modifiers[i] = Modifier.valueOf(parts[i].trim());
        }
        String k = parts[parts.length - 1].trim();
        if (k.length() == 1 && Character.isDigit(k.charAt(0))) {
            k = "KEY_" + k;
        } else if ("\\".equals(k)) {
            k = "BACKSLASH";
        }
        if ("\\".equals(k)) {
            k = "BACKSLASH";
        }
        return new KeyCombination(Key.valueOf(k), modifiers);
    }

    @Override
    public String toString() {
        return Arrays.toString(modifiers) + key;
    }

    public enum Modifier {
        SHIFT(16), CTRL(17), ALT(18), META(91);

        private final int code;

        Modifier(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static int[] codes(Modifier... modifiers) {
            int[] res = new int[modifiers == null ? 0 : modifiers.length];
            for (int i = 0; i < res.length; i++) {
                res[i] = modifiers[i].code;
            }
            return res;
        }
    }

    public enum Key {
        ENTER(13), ESCAPE(27), PAGE_UP(33), PAGE_DOWN(34), TAB(9), ARROW_LEFT(37), ARROW_UP(38), ARROW_RIGHT(39),
        ARROW_DOWN(40), BACKSPACE(8), DELETE(46), INSERT(45), END(35), HOME(36), SPACEBAR(32),
        F1(112), F2(113), F3(114), F4(115), F5(116), F6(117), F7(118), F8(119), F9(120), F10(121), F11(122), F12(123),
        A(65), B(66), C(67), D(68), E(69), F(70), G(71), H(72), I(73), J(74), K(75), L(76), M(77), N(78), O(79), P(80),
        Q(81), R(82), S(83), T(84), U(85), V(86), W(87), X(88), Y(89), Z(90),
        KEY0(48), KEY1(49), KEY2(50), KEY3(51), KEY4(52), KEY5(53), KEY6(54), KEY7(55), KEY8(56), KEY9(57),
        PLUS(107), MINUS(109), BACKSLASH(220),
        KEY_0(48), KEY_1(49), KEY_2(50), KEY_3(51), KEY_4(52), KEY_5(53), KEY_6(54), KEY_7(55), KEY_8(56), KEY_9(57);

        private final int code;

        Key(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
