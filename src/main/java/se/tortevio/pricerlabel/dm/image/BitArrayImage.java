/*
 * Stores a fixed-length sequence of bits packed eight to a byte, and lets callers set, clear and
 * read single bits or whole bytes. Bit n lives in byte n/8. In big-endian order it maps to mask
 * 0x80 >>> (n%8); otherwise it maps to 1 << (n%8). The byte array is exposed directly, so bit
 * writes and callers of asByteArray share the same storage.
 */
package se.tortevio.pricerlabel.dm.image;

public class BitArrayImage {

  /**
   * Number of addressable bits; any bit index at or above it is rejected.
   */
  private final int length;

  private final int arrLength;

  private final byte[] imageData;

  private final boolean bigEndian;

  public BitArrayImage(int bits, boolean bigEndian) {
    this.length = bits;
    // Rounds up to whole bytes: 10 bits give (9/8)+1 = 2 bytes, 16 bits give 2, and 0 bits still
    // give 1.
    this.arrLength = ((bits - 1) / 8) + 1;
    this.imageData = new byte[arrLength];
    this.bigEndian = bigEndian;
  }

  public BitArrayImage(int bits) {
    this(bits, true);
  }

  public BitArrayImage(byte[] byteArray) {
    // Wraps the given array as it is, in big-endian order, with every bit of it addressable.
    this.arrLength = byteArray.length;
    this.length = arrLength * 8;
    this.imageData = byteArray;
    this.bigEndian = true;
  }

  public void setBit(int bit) {
    verifyBitArg(bit);
    final int arrPos = arrPos(bit);
    imageData[arrPos] |= (byte) (1 << (bigEndian ? bytePosBE(bit) : bytePosSE(bit)));
  }

  private int arrPos(int bit) {
    return bit / 8;
  }

  private byte bytePosSE(int bit) {
    return (byte) (bit % 8);
  }

  private byte bytePosBE(int bit) {
    return (byte) (7 - (bit % 8));
  }

  public void clearBit(int bit) {
    verifyBitArg(bit);
    final int arrPos = arrPos(bit);
    imageData[arrPos] &= (byte) ~(1 << (bigEndian ? bytePosBE(bit) : bytePosSE(bit)));
  }

  /**
   * Any nonzero value sets the bit; only 0 clears it.
   */
  public void setBit(int bit, int value) {
    verifyBitArg(bit);
    if (value == 0) {
      clearBit(bit);
    } else {
      setBit(bit);
    }
  }

  public int getBit(int bit) {
    verifyBitArg(bit);
    final byte shifts = bigEndian ? bytePosBE(bit) : bytePosSE(bit);
    // The mask is applied before the shift, so sign extension of the byte has no effect: for
    // big-endian bit 0, byte 0x80 gives (0xFFFFFF80 & 0x80) >>> 7 = 1.
    return (imageData[arrPos(bit)] & 1 << shifts) >>> shifts;
  }

  private void verifyBitArg(int bit) {
    if (bit >= this.length) {
      throw new ArrayIndexOutOfBoundsException("Accessing bitArrayImage out of bounds, position: "
          + bit + ", length: " + length);
    }
  }

  private void verifyBlockArg(int block) {
    if (block >= this.arrLength) {
      throw new ArrayIndexOutOfBoundsException(
          "Accessing bitArrayImage out of bounds, block: " + block + ", arrLength: " + arrLength);
    }
  }


  // Raw data access

  /**
   * Direct access to underlying byte array. Underlying data is public via {@link #asByteArray()}
   * 
   * @param block
   *          based on internal array - divide payload position by 8 to reach block
   * @return raw data as integer
   */
  public int rawDataAccess(int block) {
    verifyBlockArg(block);

    // Masking turns the signed byte into a value from 0 to 255, so 0x80 reads as 128, not -128.
    return 0xFF & imageData[block];
  }

  public byte[] asByteArray() {
    return imageData;
  }

  @Override
  public String toString() {
    final StringBuilder bldr = new StringBuilder(length);
    // One '0' or '1' character per bit, in index order.
    for (int i = 0; i < length; i++) {
      bldr.append(getBit(i));
    }
    return bldr.toString();
  }

  public int getLength() {
    return length;
  }

  public int getArrLength() {
    return arrLength;
  }

}
