/*
 * Plain data holder for the line list. ContentBeanX carries an id, a name, a sort order, the
 * servers as JSON text, a selection flag and the measured ping, all filled through setters with no
 * parsing of its own.
 */
package com.cyrovel.kuaifan.gl.model;

/**
 * The line list ("line" request): one entry per country/line group.
 */
public class CountryModel {

    public static class ContentBeanX {
        private String id;
        private String name;
        private String content;
        private int sort;
        /** JSON array of the servers of this line. */
        private String list;
        private boolean isSelector;
        /** Best ping in ms; -1 while not measured. */
        private float netType = -1;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }

        public String getList() {
            return list;
        }

        public void setList(String list) {
            this.list = list;
        }

        public void setIsSelector(boolean isSelector) {
            this.isSelector = isSelector;
        }

        public float getNetType() {
            return netType;
        }

        public void setNetType(float netType) {
            this.netType = netType;
        }
    }
}
