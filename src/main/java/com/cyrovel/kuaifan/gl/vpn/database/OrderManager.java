/*
 * Stores and reads payment orders through the Order DAO of a shared DBHelper. createOrder builds
 * an Order marked unsuccessful and passes it to insertOrder. deleteOrder removes rows by order id,
 * and getAllOrder returns only the orders not yet marked successful, using raw SQL. Failures are
 * printed or turned into null or false rather than thrown.
 */
package com.cyrovel.kuaifan.gl.vpn.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class OrderManager {

    private DBHelper helper;

    public OrderManager(DBHelper helper) {
        this.helper = helper;
    }

    /**
     * A null order is ignored. Any exception, including one caused by a null DAO from the helper,
     * is printed and dropped.
     */
    public void insertOrder(Order order) {
        if (order == null) {
            return;
        }
        try {
            Dao<Order, Integer> dao = helper.getOrderDao();
            dao.create(order);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row whose orderid column equals the argument and returns true if at least one
     * row was removed. The DAO and delete builder are fetched outside the try block.
     */
    public boolean deleteOrder(String orderid) {
        Dao<Order, Integer> orderDao = helper.getOrderDao();
        DeleteBuilder<Order, Integer> deleteBuilder = orderDao.deleteBuilder();
        try {
            Where<Order, Integer> where = deleteBuilder.where();
            where.eq("orderid", orderid);
            int count = deleteBuilder.delete();
            return count > 0 ? true : false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void createOrder(String paytype, String payway, String xmname, String paymentid, String checkInfo, String orderid) {
        Order order = new Order();
        order.checkInfo = checkInfo;
        order.orderid = orderid;
        order.paymentid = paymentid;
        order.paytype = paytype;
        order.payway = payway;
        order.xmname = xmname;
        order.isSuccess = false;
        insertOrder(order);
    }

    public List<Order> getAllOrder() {
        try {
            List<Order> dataList = new ArrayList<Order>();
            Dao<Order, Integer> dao = helper.getOrderDao();
            // The brackets quote the table name order, which is an SQL keyword. The column order
            // here fixes the array indexes read below, and isSuccess = 0 keeps only unsuccessful
            // orders.
            String sql = "select paytype,payway,xmname,paymentid,checkInfo,orderid,isSuccess from [order] where isSuccess = 0";
            GenericRawResults<String[]> rawResult = dao.queryRaw(sql);
            List<String[]> results = rawResult.getResults();
            for (int i = 0; i < results.size(); i++) {
                String[] resultArr = results.get(i);
                // The id column is not selected, so every returned Order keeps its default id of
                // 0.
                Order order = new Order();
                order.paytype = resultArr[0];
                order.payway = resultArr[1];
                order.xmname = resultArr[2];
                order.paymentid = resultArr[3];
                order.checkInfo = resultArr[4];
                order.orderid = resultArr[5];
                // Any value other than "0" counts as success. Because the query already filters on
                // 0, every row read here ends up false.
                if (resultArr[6].equals("0")) {
                    order.isSuccess = false;
                } else {
                    order.isSuccess = true;
                }
                dataList.add(order);
            }
            return dataList;
        } catch (Exception e) {
            return null;
        }
    }

}
