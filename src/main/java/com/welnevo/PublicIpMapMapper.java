/*
 * Turns an IpInfo into a map that holds PUBLIC_IP only when that value is non-null; otherwise the
 * map is empty.
 */
package com.welnevo;

import java.util.HashMap;

public final class PublicIpMapMapper implements Converter {
    @Override
    public final Object serialize(Object obj) {
        IpInfo ipInfo = (IpInfo) obj;
        HashMap hashMap = new HashMap();
        String publicIp = ipInfo.publicIp;
        if (publicIp != null) {
            hashMap.put("PUBLIC_IP", publicIp);
        }
        return hashMap;
    }
}
