/*
 * Record of one transmitter's acknowledgement: base station name, strength, port and cable index.
 * Its text form is the format ResponseInfoList parses back.
 */
package se.tortevio.plframetransmission.response;

public class ResponseInfo {

    private String bsName = null;
    private int ackStrength;
    /**
     * These -1 defaults are always overwritten by the only constructor.
     */
    private int port = -1;
    private int index = -1;

    public ResponseInfo(String bsName, int ackStrength, int port, int index) {
        this.bsName = bsName;
        this.ackStrength = ackStrength;
        this.port = port;
        this.index = index;
    }

    /**
     * @return the bsName
     */
    public String getBsName() {
        return this.bsName;
    }

    /**
     * @return the ackStrength
     */
    public int getAckStrength() {
        return this.ackStrength;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return this.index;
    }

    @SuppressWarnings("nls")
    public String getTrx() {
        return this.port + ":" + this.index;
    }

    @SuppressWarnings("nls")
    public String toString() {
        // Produces "[name|3:2=7]" for port 3, index 2 and strength 7.
        StringBuffer buffer = new StringBuffer("[");
        buffer.append(this.bsName);
        buffer.append('|');
        buffer.append(this.port);
        buffer.append(":" + this.index);
        buffer.append("=" + this.ackStrength);
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * An overload comparing only port and index; it does not override Object.equals.
     */
    public boolean equals(int port, int index) {
        return ((port == this.port) && (index == this.index));
    }
}
