/*
 * Defines the checked exception used to report failures: each instance pairs a Domain, naming
 * whether the session, publisher or subscriber side failed, with an ErrorCode naming the failure.
 * The constructor turns the code into the exception message through the static getErrorDescription
 * lookup, so the message depends on the code alone and the domain never changes it. Callers read
 * both enums back through the getters to branch on the failure instead of parsing text.
 */
package com.opentok.android;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpentokException extends Exception {

	/**
	 * Fixed serialization id, so serialized instances stay readable as long as the class shape is
	 * unchanged.
	 */
	private static final long serialVersionUID = -1817330380317531014L;
	
	protected static Logger logger = LoggerFactory.getLogger("opentok-exceptions"); 
	protected Domain errorDomain;
	protected ErrorCode errorCode;         	
	
	/**
	 * Records which side of the SDK raised the error; it is stored as given and plays no part in
	 * the message.
	 */
	public static enum Domain{
		SessionErrorDomain,
		PublisherErrorDomain,
		SubscriberErrorDomain
	}
		
	/**
	 * Every constant has its own case in getErrorDescription, so a constant added here also needs
	 * a case there, or its message becomes null.
	 */
	public static enum ErrorCode {
		
		AuthorizationFailure,
		InvalidSessionId,
		ConnectionFailed,
		NoMessagingServer,
		SDKUpdateRequired,
		ConnectionRefused,
		SessionStateFailed,
	    SessionRunning,		
		UnknownServerError,
		SessionConnectionTimeout,
		SessionCompatibilityMismatch,
		MediaPublished,
		UserDeniedCameraAccess,
		MaxNameLengthExceeded,
		CameraOpenAccess,
		SessionDisconnected,
		FailedToConnect,	
		ConnectionTimedOut,
		NoStreamMedia,
		InitializationFailure,
		InvalidStreamType,
		SelfSubscribeFailure,
		UnknownCodecType,
		FailedTrackMedia,
		FailedMediaPackets,
		UnknownPublisherInstance,
		UnknownSubscriberInstance,
		UnknownError,
		NetworkingError
	}

	/**
	 * The message comes from the error code alone; a null errorCode makes the switch in
	 * getErrorDescription throw NullPointerException before either field is set.
	 */
	public OpentokException (Domain errorDomain, ErrorCode errorCode) {
		super(getErrorDescription(errorCode));
		this.errorDomain = errorDomain;
		this.errorCode = errorCode;
	}
	
	/**
	 * Static so the constructor can call it inside super(), where instance members cannot yet be
	 * used; it returns a fixed English sentence per code, for example the session-failed text for
	 * ConnectionFailed.
	 */
	public static String getErrorDescription(ErrorCode errorCode){
		
		// Stays null only for a code without a case; with the current enum, every constant matches
		// one.
		String description = null;
		// Switching on a null enum throws NullPointerException, so the argument must be non-null.
		switch (errorCode){
		
		case AuthorizationFailure:
			description = "Authorization Failure - Invalid credentials were provided.";
			break;
		case ConnectionFailed:
			description = "Connection Failed - The session failed to connect.";	
			break;
		case ConnectionRefused:
			description = "Connection Refused - A socket could not be opened to the messaging server. Check that outbound ports 5560 is accessible.";
			break;
		case InvalidSessionId:
			description = "Invalid Session Id - An invalid session ID was provided.";
			break;
		case NoMessagingServer:
			description = "No Messaging Server - There was an error connecting to the messaging server.";
			break;
		case SDKUpdateRequired:
			description = "SDK Update Required - A new version of the OpenTok SDK is available and required to connect to this session. ";
			break;
		case SessionCompatibilityMismatch:
			description = "Session Compatibility Mismatch - There was a mismatch with the session's capabilities. You're likely trying to connect iOS to a P2P Flash session on the web.";
			break;
		case SessionConnectionTimeout:
			description = "Session Connection Timeout - The connection timed out while attempting to connect to the session.";
			break;
		case SessionStateFailed:
			description = "Session State Failed - The connection timed out while attempting to get the session's state.";
			break;	
		case UnknownServerError:
			description = "The client was unable to communicate with the server, possibly due to a version incompatibility.";
			break;
		case MediaPublished:
			description = "Media Published - The publisher must publish audio or video.";
			break;
		case UserDeniedCameraAccess:
			description = "User Denied Camera Access - User denied access to the camera. Publisher is not accepted";
			break;
		case SessionDisconnected:
			description = "Session Disconnected - The session was disconnected while publishing.";
			break;
		case ConnectionTimedOut:
			description = "Connection Timed Out - The subscriber timed out.";
			break;
		case FailedToConnect:
			description = "Failed To Connect - The subscriber failed to connect to the stream.";
			break;
		case InitializationFailure:
			description = "Initialization Failure - The subscriber failed to initialize properly";
			break;
		case InvalidStreamType:
			description = "Invalid Stream Type - The stream type is not currently supported by this version of the SDK.";
			break;
		case NoStreamMedia:
			description = "No Stream Media - The stream contains no media that can be subscribed to.";
			break;
		case SelfSubscribeFailure:
			description = "Self Subscribe Failure - This version of the SDK cannot subscribe to its own streams.";
			break;
		case UnknownCodecType:
			description = "Unknown Codec Type - This codec type is unknown. The SDK used codecs are: H264 for video and SPEEX for audio";
			break;
		case FailedTrackMedia:
			description = "Missing Media on Stream - An audio or video track was expected but not found";
			break;
		case MaxNameLengthExceeded:
			description = "Publisher name length is exceeded. The maximum allowed is 1000 characters";
			break;
		case CameraOpenAccess:
			description = "The camera is already opened.";
			break;
		case SessionRunning:
			description = "Another session is running on this device";
			break;
		case FailedMediaPackets:
			description = "Failed to send media packets- RTSP Client failed sending media packets";
			break;
		case UnknownPublisherInstance:
			description = "Cannot unpublish: An unknown Publisher instance was passed into an API call.";
			break;
		case UnknownSubscriberInstance:
			description = "Cannot unsubscribe: An unknown Subscriber instance was passed into an API call.";
			break;
		case UnknownError:
			description = "Unknown Error: This is not something anybody expected to find. Contatct support for help.";
			break;
		case NetworkingError:
			description = "An unknown I/O error has occured. Check the cause of this exception for more details.";
			break;
		}
		
		return description;
		
	}
	
	/**
	 * Both getters return the values given to the constructor; nothing in this class reassigns
	 * them.
	 */
	public Domain getErrorDomain (){
		return this.errorDomain;
	}
	
	public ErrorCode getErrorCode (){
		return this.errorCode;
	}
}
