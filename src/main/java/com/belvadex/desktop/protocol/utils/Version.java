package com.belvadex.desktop.protocol.utils;

/**
 * Numero de version: numeros separados por puntos. Una parte que no es un
 * numero, o que falta, vale 0.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String version) {
        String[] texts = (version == null) ? new String[0] : version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            try {
                parts[i] = Integer.parseInt(texts[i].trim());
            } catch (NumberFormatException e) {
                parts[i] = 0;
            }
        }
    }

    /**
     * @return -1, 0 o 1 si esta version es anterior, igual o posterior a la otra
     */
    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = (i < parts.length) ? parts[i] : 0;
            int theirs = (i < other.parts.length) ? other.parts[i] : 0;
            if (mine != theirs) {
                return (mine < theirs) ? -1 : 1;
            }
        }
        return 0;
    }
}
