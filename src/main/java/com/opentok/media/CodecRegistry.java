/*
 * Keeps one lazily created, process-wide registry that maps codec names to codec classes. It also
 * caches one codec object per owner and name, built through the class's public no-argument
 * constructor on the first request. Owners drop their cached codecs with releaseCodecsForInstance;
 * unregistering a name leaves codecs already built in place.
 */
package com.opentok.media;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ConcurrentHashMap;

public class CodecRegistry {
    private static CodecRegistry registry;

    /**
     * Synchronized so concurrent first calls create only one registry.
     */
    public static synchronized CodecRegistry instance () {
        if (registry == null) {
            registry = new CodecRegistry ();

        }
        return registry;
    }

    //Registered codec classes, keyed by codec name.
    private ConcurrentHashMap<String, Class<Codec>> registeredCodecs = new ConcurrentHashMap<String, Class<Codec>>();

    // Codec instances per owner object, keyed by codec name. An owner
    // releases its codecs through releaseCodecsForInstance.
    private ConcurrentHashMap<Object, ConcurrentHashMap<String, Codec>> codecInstances = new ConcurrentHashMap<Object, ConcurrentHashMap<String, Codec>>();


    public void registerCodec (String name, Class<? extends Codec> codec) {
        this.registeredCodecs.put(name, (Class<Codec>)codec);
    }

    public void unregisterCodec (String name) {
        this.registeredCodecs.remove(name);
    }

    /**
     * Looks up or creates the owner's map, then the codec. Repeat calls with the same owner and
     * name return the same object, while another owner gets its own instance.
     */
    public Codec codecForInstance (String name, Object instance) {
        ConcurrentHashMap<String, Codec> codecsForOwner;
        codecsForOwner = this.codecInstances.get(instance);
        if (codecsForOwner == null) {
            codecsForOwner = new ConcurrentHashMap<String, Codec> ();
            codecInstances.put(instance, codecsForOwner);
        }
        Codec codec;
        codec = codecsForOwner.get(name);
        if (codec == null) {
            codec = newCodecInstance(name);
            codecsForOwner.put(name, codec);
        }

        return codec;
    }

    /**
     * When the constructor cannot be found or fails, the exception is printed and null is
     * returned, and that null is what codecForInstance stores and returns.
     */
    private Codec newCodecInstance (String name) {
        Class<? extends Codec> codecClass = this.registeredCodecs.get(name);
        Codec instance = null;
        try {
            Constructor<? extends Codec> codecConstructor;
            codecConstructor = codecClass.getConstructor();
            instance = codecConstructor.newInstance();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return instance;
    }

    /**
     * After this call, the next request from the same owner builds new codec objects.
     */
    public void releaseCodecsForInstance(Object instance) {
        this.codecInstances.remove(instance);
    }

    /**
     * A static shortcut that checks the singleton's registered names.
     */
    public static boolean hasRegisteredCodec(String name) {
        return instance().registeredCodecs.containsKey(name);
    }

}
