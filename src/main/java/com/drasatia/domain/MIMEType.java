/*
 * Parses media type strings into a primary type, a subtype and a parameter map, and compares them.
 * valueOf is the only way to build one, though addParameter can add to it later. includes matches
 * types with wildcards on this side only, while equals also requires equal parameters.
 */
package com.drasatia.domain;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

/**
 * A media type with its parameters, e.g. <code>application/atom+xml; type=entry</code>.
 */
public final class MIMEType {
    private static final String WILDCARD = "*";

    private final String mPrimaryType;
    private final String mSubType;
    private final Map<String, String> mParameters = new LinkedHashMap<String, String>();

    private MIMEType(String pPrimaryType, String pSubType) {
        mPrimaryType = pPrimaryType;
        mSubType = pSubType;
    }

    /**
     * For example, Text/HTML; Charset="utf-8" splits into two parts. The type becomes text/html,
     * and the parameter becomes charset=utf-8 once addParameter lowers the name and the quotes are
     * stripped. Parameter values keep their case.
     */
    public static MIMEType valueOf(String pValue) {
        Validate.notEmpty(pValue, "MIME type may not be empty");
        String[] parts = pValue.split(";");
        String type = parts[0].trim().toLowerCase();
        if (WILDCARD.equals(type)) {
            type = "*/*";
        }
        int slash = type.indexOf('/');
        // Input with no slash or with an empty side, such as text/ or /html, is rejected with an
        // IllegalArgumentException.
        Validate.isTrue(slash > 0 && slash < type.length() - 1, "Not a MIME type: " + pValue);
        MIMEType mimeType = new MIMEType(type.substring(0, slash), type.substring(slash + 1));
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            // A parameter with no name or without an = sign is skipped.
            if (equals > 0) {
                mimeType.addParameter(parts[i].substring(0, equals).trim(),
                        StringUtils.strip(parts[i].substring(equals + 1).trim(), "\""));
            }
        }
        return mimeType;
    }

    public void addParameter(String pName, String pValue) {
        // A repeated name replaces the earlier value and keeps the earlier position in the map.
        mParameters.put(pName.toLowerCase(), pValue);
    }

    public Map<String, String> getParameters() {
        return Collections.unmodifiableMap(mParameters);
    }

    public String getPrimaryType() {
        return mPrimaryType;
    }

    public String getSubType() {
        return mSubType;
    }

    /**
     * @return true if <code>pOther</code> is of this type, wildcards included;
     *         parameters are not compared.
     */
    public boolean includes(MIMEType pOther) {
        return pOther != null
                && (WILDCARD.equals(mPrimaryType) || mPrimaryType.equals(pOther.mPrimaryType))
                && (WILDCARD.equals(mSubType) || mSubType.equals(pOther.mSubType));
    }

    @Override
    public boolean equals(Object pObject) {
        if (!(pObject instanceof MIMEType)) {
            return false;
        }
        MIMEType other = (MIMEType) pObject;
        return mPrimaryType.equals(other.mPrimaryType) && mSubType.equals(other.mSubType)
                && mParameters.equals(other.mParameters);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; the map hash ignores entry order, just as map equality
        // does.
        return (mPrimaryType + "/" + mSubType).hashCode() * 31 + mParameters.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(mPrimaryType).append('/').append(mSubType);
        for (Map.Entry<String, String> parameter : mParameters.entrySet()) {
            result.append("; ").append(parameter.getKey()).append('=').append(parameter.getValue());
        }
        return result.toString();
    }
}
