/*
 * Defines a two-way codec whose four type parameters give the input and output types of encoding
 * and decoding, also exposed at run time through the Class getters. Each direction takes data
 * through offer, hands results out through poll, and takes outputs back through recycle, and close
 * comes from Closeable.
 */
package com.opentok.media;

import com.opentok.sdp.MediaDescription;

import java.io.Closeable;

public interface Codec<InputEncodingFormat, OutputEncodingFormat, InputDecodingFormat, OutputDecodingFormat> extends Closeable {

	String getMediaType();

	void setMediaDescription(MediaDescription mediaDescription);

	MediaDescription getMediaDescription();

	Class<InputEncodingFormat> getInputEncodingFormat();

	Class<OutputEncodingFormat> getOutputEncodingFormat();

	Class<InputDecodingFormat> getInputDecodingFormat();

	Class<OutputDecodingFormat> getOutputDecodingFormat();

	boolean canEncode();

	boolean canDecode();

	void offerEncoder(InputEncodingFormat data);

	OutputEncodingFormat pollEncoder();

	void recycleEncoderOutput(OutputEncodingFormat data);

	void offerDecoder(InputDecodingFormat frame);

	OutputDecodingFormat pollDecoder();

	void recycleDecoderOutput(OutputDecodingFormat frame);
}
