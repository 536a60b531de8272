/*
 * ORMLite entity for a payment order row, with a generated id and string fields that default to
 * empty. isSuccess is package-private, so only classes in this package, such as OrderManager, read
 * or set it.
 */
package com.cyrovel.kuaifan.gl.vpn.database;

import com.j256.ormlite.field.DatabaseField;

public class Order {

    @DatabaseField(generatedId = true)
    public int id = 0;

    @DatabaseField
    public String paytype = "1";

    @DatabaseField
    public String payway = "";

    @DatabaseField
    public String xmname = "";

    @DatabaseField
    public String paymentid = "";

    @DatabaseField
    public String checkInfo = "";

    @DatabaseField
    public String orderid = "";

    @DatabaseField
    boolean isSuccess = false;

}
