/*
 * Stand-in for the Samsung Knox SDK (see README): a named container configuration with its password
 * rules, kept in memory.
 */
package com.sec.enterprise.knox.container;

public class KnoxConfigurationType {
    private final String name;
    private int passwordQuality;
    private int minimumLength;
    private int minimumLetters;
    private int minimumLowerCase;
    private int minimumNonLetters;
    private int minimumNumeric;
    private int minimumSymbols;
    private int minimumUpperCase;

    KnoxConfigurationType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A copy under a new name, not yet added. */
    public KnoxConfigurationType clone(String newName) {
        KnoxConfigurationType copy = new KnoxConfigurationType(newName);
        copy.passwordQuality = passwordQuality;
        copy.minimumLength = minimumLength;
        copy.minimumLetters = minimumLetters;
        copy.minimumLowerCase = minimumLowerCase;
        copy.minimumNonLetters = minimumNonLetters;
        copy.minimumNumeric = minimumNumeric;
        copy.minimumSymbols = minimumSymbols;
        copy.minimumUpperCase = minimumUpperCase;
        return copy;
    }

    public void setPasswordQuality(int quality) {
        passwordQuality = quality;
    }

    public void setPasswordMinimumLength(int length) {
        minimumLength = length;
    }

    public void setPasswordMinimumLetters(int count) {
        minimumLetters = count;
    }

    public void setPasswordMinimumLowerCase(int count) {
        minimumLowerCase = count;
    }

    public void setPasswordMinimumNonLetters(int count) {
        minimumNonLetters = count;
    }

    public void setPasswordMinimumNumeric(int count) {
        minimumNumeric = count;
    }

    public void setPasswordMinimumSymbols(int count) {
        minimumSymbols = count;
    }

    public void setPasswordMinimumUpperCase(int count) {
        minimumUpperCase = count;
    }
}
