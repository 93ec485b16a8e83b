package com.galtavik.rumor.client.message;

import java.nio.BufferUnderflowException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Wire frame: a 4-byte unsigned payload length, a 2-byte reserved zero, a 1-byte type, the address
 * block, the params block, then raw data. The length counts everything after its own 4 bytes.
 */
public class Message {

    private byte[] data;
    private String[] addressId;
    private short messageType;
    /**
     * encode() sizes and writes this map, so it must not be null when encoding.
     */
    private ConcurrentHashMap<String, String> params;

    /*
	 * Get the parameter Map
     */
    public ConcurrentHashMap<String, String> getParams() {
        return params;
    }

    /*
	 * Set the parameter Map
     */
    public void setParams(ConcurrentHashMap<String, String> params) {
        this.params = params;
    }

    /*
	 * Constructor for a single address.
     */
    public Message(String addressId, String data, short messageType) {
        this.addressId = new String[1];
        this.addressId[0] = addressId;
        this.messageType = messageType;
        // getBytes and new String in decode both use the platform default charset, so both ends
        // must share it for non-ASCII text.
        this.data = data.getBytes();
        this.params = new ConcurrentHashMap<String, String>();
    }

    /**
     * Constructor
     * @param addressIds : address ids of the message.
     * @param data : data that needs to be sent.
     * @param messageType : for our own internal communication. not used by users.
     */
    public Message(String[] addressIds, String data, short messageType) {
        this.addressId = addressIds;
        this.messageType = messageType;
        this.data = data.getBytes();
        this.params = new ConcurrentHashMap<String, String>();
    }

    /**
     * Constructor
     * @param addressIds : address ids of the message.
     * @param messageType : for our own internal communication. not used by users.
     */
    public Message(String[] addressIds, short messageType) {
        // Without data, encode writes no data bytes and decode returns a null data field.
        this.addressId = addressIds;
        this.messageType = messageType;
        this.params = new ConcurrentHashMap<String, String>();
    }

    /**
     * Constructor
     * @param addressId : address ids of the message.
     * @param data : data that needs to be sent.
     * @param messageType : for our own internal communication. not used by users.
     */
    public Message(String[] addressId, byte[] data, short messageType) {
        this.addressId = addressId;
        this.data = data;
        this.messageType = messageType;
        this.params = new ConcurrentHashMap<String, String>();
    }

	/*
	 * Constructor for a single address with parameters.
     */
    public Message(String addressId, String data, short messageType, ConcurrentHashMap<String, String> params) {
        this.addressId = new String[1];
        this.addressId[0] = addressId;
        this.messageType = messageType;
        this.data = data.getBytes();
        this.params = params;
    }

    /**
     * Constructor
     * @param addressIds : address ids of the message.
     * @param data : data that needs to be sent.
     * @param messageType : for our own internal communication. not used by users.
     * @param params : key value pairs of parameters.
     */
    public Message(String[] addressIds, String data, short messageType, ConcurrentHashMap<String, String> params) {
        this.addressId = addressIds;
        this.messageType = messageType;
        this.data = data.getBytes();
        this.params = params;
    }

    /**
     * Constructor
     * @param addressIds : address ids of the message.
     * @param messageType : for our own internal communication. not used by users.
     * @param params : key value pairs of parameters.
     */
    public Message(String[] addressIds, short messageType, ConcurrentHashMap<String, String> params) {
        this.addressId = addressIds;
        this.messageType = messageType;
        this.params = params;
    }

    /**
     * Constructor
     * @param addressId : address ids of the message.
     * @param data : data that needs to be sent.
     * @param messageType : for our own internal communication. not used by users.
     * @param params : key value pairs of parameters.
     */
    public Message(String[] addressId, byte[] data, short messageType, ConcurrentHashMap<String, String> params) {
        this.addressId = addressId;
        this.data = data;
        this.messageType = messageType;
        this.params = params;
    }

    /*
	 * Returns the length in bytes of the given address.
     */
    public Integer getAddressIdLength(String address) {
        // This is the length in bytes, not characters, so it differs from length() for non-ASCII
        // text.
        return address.getBytes().length;
    }

    public short getMessageType() {
        return messageType;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getIndividualAddressId(String address) {
        return address.getBytes();
    }

    public String[] getAddressId() {
        return addressId;
    }

    /*
	 * Sums the byte lengths of the given strings.
     */
    private static Integer getaddressLengthTotal(String[] data) {
        Integer addressLengthTotal = 0;
        for (int i = 0; i < data.length; i++) {
            addressLengthTotal += data[i].getBytes().length;
        }
        return addressLengthTotal;
    }

    private static Integer getaddressLengthTotal(ConcurrentHashMap<String, String> data) {
        Integer addressLengthTotal = 0;
        Iterator<Map.Entry<String, String>> dataIt = data.entrySet().iterator();
        while (dataIt.hasNext()) {
            Map.Entry<String, String> currentEntry = dataIt.next();
            addressLengthTotal += currentEntry.getKey().getBytes().length;
            addressLengthTotal += currentEntry.getValue().getBytes().length;
        }
        return addressLengthTotal;
    }

    /*
	 * Encode the message to a byte buffer. This buffer is used to send the
	 * message across a network.
     */
    public IoBuffer encode() {

        Integer lengthHeaderLength = 4;
        Integer reservedLength = 2;
        Integer messageTypeLength = 1;
        Integer dataLength = 0;
        if (getData() != null) {
            dataLength = getData().length;
        }

        IoBuffer addressBuffer = encodeArray(addressId);
        IoBuffer paramsBuffer = encodeMap(params);

        // For example, address "ab", no params and data "hi" give an address block of 1+2+2=5 and
        // a params block of 1. The payload is then 2+1+5+1+2=11 and the buffer 15.
        Integer payloadLength = reservedLength + messageTypeLength + addressBuffer.capacity() + paramsBuffer.capacity() + dataLength;

        Integer bufferSize = lengthHeaderLength + payloadLength;
        // This is a global static setting. Heap buffers are needed because array() is read from
        // the blocks.
        IoBuffer.setUseDirectBuffer(false);
        IoBuffer buffer = IoBuffer.allocate(bufferSize);

        buffer.putUnsignedInt(payloadLength);
        buffer.putUnsignedShort(0);
        // Only the low 8 bits are written, so types must lie in 0–255 to survive a round trip.
        buffer.putUnsigned(messageType);
        // The blocks are allocated at exactly their encoded size and filled completely, so array()
        // holds exactly those bytes.
        buffer.put(addressBuffer.array());
        buffer.put(paramsBuffer.array());
        if (getData() != null) {
            buffer.put(getData());
        }

        // The flip resets the position to 0 and the limit to the written end, so the codec sends
        // just the frame.
        buffer.flip();

        return buffer;
    }

    /*
	 * Decode the message byte buffer back to the message format. 
	 * 
     */
    public static Message decode(IoBuffer buffer) {

        // The payload must hold at least the reserved field, the type and the address count, which
        // is 4 bytes.
        long length = buffer.getUnsignedInt();
        checkFieldLength(4, length);

        // reserved field
        buffer.getUnsignedShort();
        // Together with the next two subtractions, this removes the address count byte, the
        // reserved field and the type: 4 bytes in all.
        long dataLength = length - 1;
        dataLength = dataLength - 2;
        // 8 bits
        short messageType = buffer.getUnsigned();
        dataLength = dataLength - 1;
        // read the number of addresses
        int numberofAddresses = buffer.getUnsigned();
        String[] addresses = new String[numberofAddresses];
        for (int i = 0; i < numberofAddresses; i++) {
            // Each address needs its 2-byte length and then that many bytes within the remaining
            // frame.
            checkFieldLength(2, dataLength);
            int individualAddressLength = buffer.getUnsignedShort();
            checkFieldLength(individualAddressLength, dataLength - 2);
            byte[] individualAddressBytes = new byte[individualAddressLength];
            buffer.get(individualAddressBytes);
            addresses[i] = new String(individualAddressBytes);

            dataLength = dataLength - individualAddressLength - 2;
        }

        // A frame that ends after the addresses is accepted as having no params and no data.
        if (dataLength <= 0) {
            return new Message(addresses, messageType);
        }
        // This accounts for the params count byte.
        dataLength = dataLength - 1;
        // read the number of params
        int numberofparams = buffer.getUnsigned();
        ConcurrentHashMap<String, String> paramsMap = new ConcurrentHashMap<String, String>();

        for (int i = 0; i < numberofparams; i++) {
            // Each entry needs two 2-byte length fields, 4 bytes, plus the key and value bytes.
            checkFieldLength(4, dataLength);
            int individualKeyLength = buffer.getUnsignedShort();
            checkFieldLength(individualKeyLength, dataLength - 4);
            byte[] individualKeyBytes = new byte[individualKeyLength];
            buffer.get(individualKeyBytes);

            int individualValueLength = buffer.getUnsignedShort();
            // The remaining space excludes both length fields and the key bytes already read.
            checkFieldLength(individualValueLength, dataLength - 4 - individualKeyLength);
            byte[] individualValueBytes = new byte[individualValueLength];
            buffer.get(individualValueBytes);

            paramsMap.put(new String(individualKeyBytes), new String(individualValueBytes));

            dataLength = dataLength - individualKeyLength - individualValueLength - 4;

        }

        // A frame that ends after the params has a null data field.
        if (dataLength <= 0) {
            return new Message(addresses, messageType, paramsMap);
        }

        // The checks above compare against the declared length only. This also requires the bytes
        // to actually be in the buffer.
        if (dataLength > buffer.remaining()) {
            throw new BufferUnderflowException();
        }

        // The length is bounded by remaining() above, so it fits in an int.
        byte[] dataBytes = new byte[(int) dataLength];
        buffer.get(dataBytes);

        return new Message(addresses, dataBytes, messageType, paramsMap);

    }

    /*
	 * Decode the message byte buffer back to the message format. 
	 * 
     */
    public static Message decode(byte[] bytes) {
        IoBuffer buffer = IoBuffer.wrap(bytes);
        return decode(buffer);

    }

    /*
	 * Rejects a field whose length runs past what is left of the frame.
     */
    private static void checkFieldLength(long fieldLength, long remaining) {
        if (fieldLength > remaining) {
            throw new IllegalArgumentException("Field length " + fieldLength
                    + " exceeds remaining frame length " + remaining);
        }
    }

    /**
     * Encode an array of Strings into a buffer using a common format
     * 
     * @param data
     * @return the encoded buffer
     */
    public static IoBuffer encodeArray(String[] data) {
        // The block is 1 count byte plus 2 length bytes per address plus the address bytes.
        // {"ab","c"} gives 1+4+3=8.
        Integer addressHeaderLength = 1 + data.length * 2;
        Integer addressLengthTotal = getaddressLengthTotal(data);

        // Use heap buffers instead of direct buffers
        IoBuffer.setUseDirectBuffer(false);
        IoBuffer buffer = IoBuffer.allocate(addressHeaderLength + addressLengthTotal);

        // number of addresses
        buffer.putUnsigned(data.length);
        // Only the low 8 bits of the count are written, so at most 255 addresses round-trip. Each
        // length is an unsigned short, up to 65535 bytes.
        for (int i = 0; i < data.length; i++) {
            buffer.putUnsignedShort(data[i].getBytes().length);
            buffer.put(data[i].getBytes());
        }

        return buffer;
    }
    
    /**
     * Decode a buffer to an array of Strings using a common format
     * 
     * @param bytes
     * @return the decoded Strings
     */
    public static String[] decodeArray(byte[] bytes) {
        IoBuffer buffer = IoBuffer.wrap(bytes);
        int numberofAddresses = buffer.getUnsigned();
        String[] addresses = new String[numberofAddresses];
        for (int i = 0; i < numberofAddresses; i++) {
            int individualAddressLength = buffer.getUnsignedShort();
            // With no frame length here, each length is checked against the bytes left in the
            // buffer.
            checkFieldLength(individualAddressLength, buffer.remaining());
            byte[] individualAddressBytes = new byte[individualAddressLength];
            buffer.get(individualAddressBytes);
            addresses[i] = new String(individualAddressBytes);
        }

        return addresses;
    }

    /**
     * Encode an hashmap of Strings into a buffer using a common format
     * 
     * @param paramsMap
     * @return the encoded buffer
     */
    private IoBuffer encodeMap(ConcurrentHashMap<String, String> paramsMap) {
        // The block is 1 count byte plus two 2-byte lengths per entry plus the key and value
        // bytes. {"k":"vv"} gives 1+4+3=8.
        Integer addressHeaderLength = 1 + paramsMap.size() * 4;
        Integer addressLengthTotal = getaddressLengthTotal(paramsMap);

        // Use heap buffers instead of direct buffers
        IoBuffer.setUseDirectBuffer(false);
        IoBuffer buffer = IoBuffer.allocate(addressHeaderLength + addressLengthTotal);

        // number of key,value pairs
        buffer.putUnsigned(paramsMap.size());

        Iterator<Map.Entry<String, String>> dataIt = paramsMap.entrySet().iterator();
        while (dataIt.hasNext()) {
            Map.Entry<String, String> currentEntry = dataIt.next();

            buffer.putUnsignedShort(currentEntry.getKey().getBytes().length);
            buffer.put(currentEntry.getKey().getBytes());

            buffer.putUnsignedShort(currentEntry.getValue().getBytes().length);
            buffer.put(currentEntry.getValue().getBytes());
        }

        return buffer;
    }

    /**
     * Decode a buffer to a hashmap of Strings using a common format
     * 
     * @param bytes
     * @return the decoded map
     */
    public static ConcurrentHashMap<String, String> decodeMap(byte[] bytes) {
        IoBuffer buffer = IoBuffer.wrap(bytes);
        int numberofEntries = buffer.getUnsigned();

        ConcurrentHashMap<String, String> paramsMap = new ConcurrentHashMap<String, String>();

        for (int i = 0; i < numberofEntries; i++) {
            int currentKeyLength = buffer.getUnsignedShort();
            checkFieldLength(currentKeyLength, buffer.remaining());
            byte[] currentKeyBytes = new byte[currentKeyLength];
            buffer.get(currentKeyBytes);

            int currentValueLength = buffer.getUnsignedShort();
            checkFieldLength(currentValueLength, buffer.remaining());
            byte[] currentValueBytes = new byte[currentValueLength];
            buffer.get(currentValueBytes);

            paramsMap.put(new String(currentKeyBytes), new String(currentValueBytes));
        }

        return paramsMap;

    }

    @Override
    public String toString() {

        String returnMessage = "Message [\n" + "type : " + messageType;
        returnMessage = returnMessage + "; \n" + "addressId :  ";
        for (int i = 0; i < addressId.length; i++) {

            returnMessage = returnMessage + addressId[i] + ", ";

        }
        // This drops the trailing ", ". With no addresses it cuts the last two characters of the
        // label instead.
        returnMessage = returnMessage.substring(0, returnMessage.length() - 2);

        if (params != null) {
            returnMessage = returnMessage + "; \n" + "params : ";
            Iterator<Map.Entry<String, String>> dataIt = params.entrySet().iterator();
            while (dataIt.hasNext()) {
                Map.Entry<String, String> currentEntry = dataIt.next();
                returnMessage = returnMessage + " key = " + currentEntry.getKey() + " value = " + currentEntry.getValue() + ", ";

            }
        }
        returnMessage = returnMessage.substring(0, returnMessage.length() - 2);
        if (data != null) {
            returnMessage = returnMessage + "; \n" + "data " + new String(data);
        }

        returnMessage = returnMessage + "\n" + "];";
        return returnMessage;

    }
}
