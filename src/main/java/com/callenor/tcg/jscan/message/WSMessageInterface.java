/*
 * Lets requests and responses be serialized to JSON text interchangeably.
 */
package com.callenor.tcg.jscan.message;

public interface  WSMessageInterface {

    public String toJSONString();

}
