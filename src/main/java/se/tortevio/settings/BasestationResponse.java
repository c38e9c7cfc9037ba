/*
 * Maps a base station reply in XML to three nested blocks: statistics with a count, a status
 * string, and a data string. Field access lets JAXB fill the fields directly, and propOrder fixes
 * the order of the three blocks when the reply is written back out.
 */
package se.tortevio.settings;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "basestationResponse", propOrder = {"responseStatistics", "responseStatus", "responseData"})
public class BasestationResponse {

    // Each block is null when its element is missing from the XML, so callers must check it before
    // reading the value inside.
    @XmlElement(name = "ResponseStatistics")
    protected BasestationResponse.ResponseStatistics responseStatistics;
    @XmlElement(name = "ResponseStatus")
    protected BasestationResponse.ResponseStatus responseStatus;
    @XmlElement(name = "ResponseData")
    protected BasestationResponse.ResponseData responseData;

    public BasestationResponse.ResponseStatistics getResponseStatistics() {
        return responseStatistics;
    }

    public void setResponseStatistics(BasestationResponse.ResponseStatistics value) {
        this.responseStatistics = value;
    }

    public BasestationResponse.ResponseStatus getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(BasestationResponse.ResponseStatus value) {
        this.responseStatus = value;
    }

    public BasestationResponse.ResponseData getResponseData() {
        return responseData;
    }

    public void setResponseData(BasestationResponse.ResponseData value) {
        this.responseData = value;
    }

    // The nested types have an empty XmlType name, which makes them anonymous types local to their
    // element rather than named schema types.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ResponseStatistics {
        /**
         * count is a primitive int, so a missing Count element reads as 0 and cannot be told apart
         * from a real zero.
         */
        @XmlElement(name = "Count")
        protected int count;

        public int getCount() {
            return count;
        }

        public void setCount(int value) {
            this.count = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ResponseStatus {
        /**
         * The status is kept as raw text; nothing here checks or parses it.
         */
        @XmlElement(name = "Status")
        protected String status;

        public String getStatus() {
            return status;
        }

        public void setStatus(String value) {
            this.status = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ResponseData {
        /**
         * The payload is kept as a single raw string; any further decoding is up to the caller.
         */
        @XmlElement(name = "Data")
        protected String data;

        public String getData() {
            return data;
        }

        public void setData(String value) {
            this.data = value;
        }
    }

}
