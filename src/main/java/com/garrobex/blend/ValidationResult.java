package com.garrobex.blend;

public enum ValidationResult {
    VALID,  // same version, language and region
    VALID_VERSIONCHANGE,  // version missing or changed
    VALID_LANGUAGECHANGE,  // site language code missing or changed
    VALID_REGIONCHANGE,    // site region code missing or changed
    /**
     * Never returned by VersionValidator.validate.
     */
    INVALID_DEPRECATED
}
