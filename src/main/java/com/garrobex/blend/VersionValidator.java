/*
 * Compares a stored version, language and region with other values and reports the first that
 * differs, checking version first, then language, then region.
 */
package com.garrobex.blend;

public class VersionValidator {
    private String version;
    private String region;
    private String language;

    public VersionValidator(String version, String language, String region) {
        this.version = version;
        this.language = language;
        this.region = region;
    }

    public ValidationResult validate(String otherVersion, String otherLanguage, String otherRegion) {
        // A null other value always counts as changed. With the version equal but both language
        // and region different, the result is VALID_LANGUAGECHANGE.
        if (otherVersion == null || !otherVersion.equals(version)) {
            return ValidationResult.VALID_VERSIONCHANGE;
        }
        if (otherLanguage == null || !otherLanguage.equals(language)) {
            return ValidationResult.VALID_LANGUAGECHANGE;
        }
        if (otherRegion == null || !otherRegion.equals(region)) {
            return ValidationResult.VALID_REGIONCHANGE;
        }
        return ValidationResult.VALID;
    }
}
