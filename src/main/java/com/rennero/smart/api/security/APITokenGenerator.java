package com.rennero.smart.api.security;

import com.rennero.raymedi.common.util.BlowFishUtil;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * API token generator for a given login_id
 * 
 */
public final class APITokenGenerator {

    private APITokenGenerator() {
        // empty constructor
    }

    public static String generateToken(String loginId) throws Exception {
        if (StringUtils.isEmpty(loginId)) {
            return null;
        }

        String seed = loginId;
        // if the login_id is too long, cut it to 16 characters.
        if(seed.length() > 16){
        	seed = seed.substring(0, 16);
        }

        // encrypt a random GUID with the login_id based key to return as API token.
        return BlowFishUtil.blowFishEncryptionInHex(UUID.randomUUID().toString(), seed);
    }
}
