package com.garrobex.blend.bbid;

public interface BbidConstants {
    /**
     * Requested by fetchProperties; the success callback reads only uid and username.
     */
    String[] PROPERTY_URNS = {
            "urn:bbid:username",
            "urn:bbid:email",
            "urn:bbid:uid",
            "urn:bbid:swguid"
    };

    /*
     * Server URL of a BBID ecosystem. When null, no ecosystem option is set.
     */
    String ECOSYSTEM_SERVER_URL = null;
}
