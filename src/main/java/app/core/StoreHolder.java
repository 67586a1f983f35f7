/*
 * Shares a default ByteHolder decoded from a base64url literal, held in a replaceable volatile
 * field.
 */
package app.core;

public abstract class StoreHolder {
    public static volatile ByteHolder defaultStore = new ByteHolder(Envelope.decodeBase64Url("BIDrUcD_u5SYVY69CrEhdYUixRR9x80ykjNny4GpqQD9kc99ELcVWKZf38p33Ww1UVO_YBA5xi1CIK2DXQUrzz4"));
}
