package com.galtavik.rumor.client.message;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import galtavik.org.apache.mina.core.buffer.IoBuffer;

public class Message {

	private String[] addressId;
	private byte[] data;
	private short messageType;
	private ConcurrentHashMap<String, String> params;
	
	public ConcurrentHashMap<String, String> getParams() {
		return params;
	}

	public void setParams(ConcurrentHashMap<String, String> params) {
		this.params = params;
	}
	public Message(String addressId, String data, short messageType) {
		this.addressId = new String[1];
		this.addressId[0] = addressId;
		this.messageType = messageType;
		this.data = data.getBytes();
		this.params = new ConcurrentHashMap<String, String>();
	}

	public Message(String[] addressIds, String data, short messageType) {
		this.addressId = addressIds;
		this.messageType = messageType;
		this.data = data.getBytes();
		this.params = new ConcurrentHashMap<String, String>();
	}
	
	public Message(String[] addressIds, short messageType) {
		this.addressId = addressIds;
		this.messageType = messageType;
		this.params = new ConcurrentHashMap<String, String>();
	}

	public Message(String[] addressId, byte[] data, short messageType) {
		this.addressId = addressId;
		this.data = data;
		this.messageType = messageType;
		this.params = new ConcurrentHashMap<String, String>();
	}
	
	public Message(String addressId, String data, short messageType, ConcurrentHashMap<String, String> params) {
		this.addressId = new String[1];
		this.addressId[0] = addressId;
		this.messageType = messageType;
		this.data = data.getBytes();
		this.params = params;		
	}

	public Message(String[] addressIds, String data, short messageType, ConcurrentHashMap<String, String> params) {
		this.addressId = addressIds;
		this.messageType = messageType;
		this.data = data.getBytes();
		this.params = params;
	}
	
	public Message(String[] addressIds, short messageType, ConcurrentHashMap<String, String> params) {
		this.addressId = addressIds;
		this.messageType = messageType;
		this.params = params;
	}

	public Message(String[] addressId, byte[] data, short messageType, ConcurrentHashMap<String, String> params) {
		this.addressId = addressId;
		this.data = data;
		this.messageType = messageType;
		this.params = params;
	}
	
	public Integer getAddressIdLength(String address){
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
			addressLengthTotal += (currentEntry.getKey().getBytes().length + currentEntry.getValue().getBytes().length);
		}
		return addressLengthTotal;
	}

	public IoBuffer encode() {
		Integer lengthHeaderLength = 4;
		Integer reservedLength = 2;
		Integer messageTypeLength = 1;
		Integer dataLength = 0;
		if(getData() != null){
			dataLength = getData().length;
		}
		IoBuffer addressBuffer = encodeArray(addressId);
		IoBuffer paramsBuffer = encodeMap(params);
			
		Integer payloadLength = reservedLength + messageTypeLength + addressBuffer.capacity()+paramsBuffer.capacity()+
				dataLength;

		Integer bufferSize = lengthHeaderLength + payloadLength;
		IoBuffer.setUseDirectBuffer(false);
		IoBuffer myBuffer = IoBuffer.allocate(bufferSize);
		myBuffer.putUnsignedInt(payloadLength);
		myBuffer.putUnsignedShort(0);
		myBuffer.putUnsigned(messageType);

		myBuffer.put(addressBuffer.array());
		myBuffer.put(paramsBuffer.array());
		if(getData() != null){
			myBuffer.put(getData());
		}
		myBuffer.flip();
		return myBuffer;
	}
	
	public static Message decode(IoBuffer buffer) {
		
		long length = buffer.getUnsignedInt();
		checkFieldLength(4, length);
		buffer.getUnsignedShort();
		long dataLength =  length - 1;
		dataLength =  dataLength - 2;
		dataLength =  dataLength - 1;
	
		short messageType = buffer.getUnsigned(); //8bits
		//Read the number of addresses.
		int numberofAddresses = buffer.getUnsigned();
		String[] addresses = new String[numberofAddresses];
		for (int i = 0; i < numberofAddresses; i++) {
			checkFieldLength(2, dataLength);
			int individualAddressLength = buffer.getUnsignedShort();
			checkFieldLength(individualAddressLength, dataLength - 2);
			byte[] individualAddressBytes = new byte[individualAddressLength];
			buffer.get(individualAddressBytes);
			addresses[i] = new String(individualAddressBytes);
			dataLength = dataLength - individualAddressLength - 2 ;
		}
		if(dataLength <= 0){
			return new Message(addresses, messageType);
		}
		dataLength = dataLength - 1;
		//Read the number of params
		int numberofparams = buffer.getUnsigned();
		ConcurrentHashMap<String, String> paramsMap = new ConcurrentHashMap<String, String>();
		for (int i = 0; i < numberofparams; i++) {
			checkFieldLength(4, dataLength);
			int individualKeyLength = buffer.getUnsignedShort();
			checkFieldLength(individualKeyLength, dataLength - 4);
			byte[] individualKeyBytes = new byte[individualKeyLength];
			buffer.get(individualKeyBytes);
			int individualValueLength = buffer.getUnsignedShort();
			checkFieldLength(individualValueLength, dataLength - 4 - individualKeyLength);
			byte[] individualValueBytes = new byte[individualValueLength];
			buffer.get(individualValueBytes);
			paramsMap.put(new String(individualKeyBytes), new String(individualValueBytes));			
			dataLength = dataLength -individualKeyLength -individualValueLength- 4 ;
		}
		if(dataLength <= 0){
			return new Message(addresses, messageType, paramsMap);
		}
		
		byte[] dataBytes = new byte[(int) dataLength];
		buffer.get(dataBytes);
		
		return new Message(addresses, dataBytes, messageType, paramsMap);
	}
	
	public static Message decode(byte[] bytes) {		
		IoBuffer buffer = IoBuffer.wrap(bytes);
		return decode(buffer);
	}

	private static void checkFieldLength(long fieldLength, long remaining) {
		if (fieldLength > remaining) {
			throw new IllegalArgumentException("Field length " + fieldLength
					+ " exceeds remaining frame length " + remaining);
		}
	}
	public static IoBuffer encodeArray(String[] data) {
		Integer addressHeaderLength = 1 + data.length * 2;
		Integer addressLengthTotal = getaddressLengthTotal(data);
		IoBuffer.setUseDirectBuffer(false);
		IoBuffer myBuffer = IoBuffer.allocate(addressHeaderLength + addressLengthTotal);
		
		myBuffer.putUnsigned(data.length); //number of addresses
		
		for (int i = 0; i < data.length; i++) {
			myBuffer.putUnsignedShort(data[i].getBytes().length);
			myBuffer.put(data[i].getBytes());
		}
		
		return myBuffer;
	}
	public static String[] decodeArray(byte[] bytes) {
		IoBuffer buffer = IoBuffer.wrap(bytes);
		int numberofAddresses = buffer.getUnsigned();
		String[] addresses = new String[numberofAddresses];
		for (int i = 0; i < numberofAddresses; i++) {
			int individualAddressLength = buffer.getUnsignedShort();
			checkFieldLength(individualAddressLength, buffer.remaining());
			byte[] individualAddressBytes = new byte[individualAddressLength];
			buffer.get(individualAddressBytes);
			addresses[i] = new String(individualAddressBytes);
		}
		return addresses;
	}
	private IoBuffer encodeMap(ConcurrentHashMap<String, String> paramsMap) {
		Integer addressHeaderLength = 1 + paramsMap.size() * 4;
		Integer addressLengthTotal = getaddressLengthTotal(paramsMap);
		IoBuffer.setUseDirectBuffer(false);
		IoBuffer myBuffer = IoBuffer.allocate(addressHeaderLength + addressLengthTotal);
		myBuffer.putUnsigned(paramsMap.size()); //number of key,value pairs
		
		Iterator<Map.Entry<String, String>> dataIt = paramsMap.entrySet().iterator();
		while (dataIt.hasNext()) {
			Map.Entry<String, String> currentEntry = dataIt.next();
			myBuffer.putUnsignedShort(currentEntry.getKey().getBytes().length);
			myBuffer.put(currentEntry.getKey().getBytes());
			
			myBuffer.putUnsignedShort(currentEntry.getValue().getBytes().length);
			myBuffer.put(currentEntry.getValue().getBytes());
		}
		return myBuffer;
	}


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
		String returnMessage = "Message [" + "\n" + "type : " + messageType;
		returnMessage += "; " + "\n" + "addressId :  ";
		for(int i = 0; i < addressId.length; i++){
			returnMessage += addressId[i] + ", ";
		}
		
		returnMessage = returnMessage.substring(0, returnMessage.length() - 2);
		if (params != null) {
			returnMessage += "; " + "\n" + "params : ";
			Iterator<Map.Entry<String, String>> dataIt = params.entrySet()
					.iterator();
			while (dataIt.hasNext()) {
				Map.Entry<String, String> currentEntry = dataIt.next();
				returnMessage += " key = " + currentEntry.getKey() + " value = " + currentEntry.getValue() + ", ";
			}
		}
		
		returnMessage = returnMessage.substring(0, returnMessage.length() - 2);
		if (data != null) {
			returnMessage += "; " + "\n" + "data " +new String(data);
		}
		returnMessage += "\n" + "];";
		return returnMessage;

	}

}
