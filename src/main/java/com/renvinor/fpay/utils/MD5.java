/*
 * Contract for turning a source string into an MD5 hash string.
 */
package com.renvinor.fpay.utils;

public interface MD5
{

    public String generateMd5Hash(String SourceStr);

}
