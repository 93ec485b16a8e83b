package com.opentok.media;

import com.opentok.sdp.MediaDescription;

public interface Codec<InputEncodingFormat, OutputEncodingFormat, InputDecodingFormat, OutputDecodingFormat> {

    public String getMediaType ();

    public void setMediaDescription (MediaDescription mediaDescription);

    public MediaDescription getMediaDescription ();


    public Class<InputEncodingFormat> getInputEncodingFormat();
    public Class<OutputEncodingFormat> getOutputEncodingFormat();

    public Class<InputDecodingFormat> getInputDecodingFormat();
    public Class<OutputDecodingFormat> getOutputDecodingFormat();

    public boolean canEncode();
    public boolean canDecode();

    public void offerEncoder(InputEncodingFormat input);
    public OutputEncodingFormat pollEncoder();
    public void recycleEncoderOutput(OutputEncodingFormat spentOutput);

    public void offerDecoder(InputDecodingFormat input);
    public OutputDecodingFormat pollDecoder();
    public void recycleDecoderOutput(OutputDecodingFormat spentOutput);
}
