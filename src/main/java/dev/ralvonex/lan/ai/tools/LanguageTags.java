/*
 * Checks an optional language hint. Blank means no hint. Otherwise the tag must match the shape
 * and be at most 35 characters, and its primary subtag must be a two-letter ISO 639 code known to
 * the JDK or any three letters. The value is returned stripped, with its original case.
 */
package dev.ralvonex.lan.ai.tools;

import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

final class LanguageTags {
    private static final Pattern SHAPE = Pattern.compile("[A-Za-z]{2,3}([-_][A-Za-z0-9]{2,8})*");
    private static final Set<String> ISO_639_1 = Set.of(Locale.getISOLanguages());

    private LanguageTags() {
    }

    static String validate(String hint) {
        if (hint == null || hint.isBlank()) {
            return null;
        }
        String value = hint.strip();
        if (value.length() < 2 || value.length() > 35 || !SHAPE.matcher(value).matches()) {
            throw new ToolFailureException(ToolErrorCode.UNSUPPORTED_LANGUAGE);
        }
        // Either separator splits off the primary subtag, so "pt_BR" and "pt-BR" both give "pt".
        String primary = value.split("[-_]", 2)[0].toLowerCase(Locale.ROOT);
        boolean twoLetter = primary.length() == 2 && ISO_639_1.contains(primary);
        boolean threeLetter = primary.length() == 3;
        if (!twoLetter && !threeLetter) {
            throw new ToolFailureException(ToolErrorCode.UNSUPPORTED_LANGUAGE);
        }
        return value;
    }
}
