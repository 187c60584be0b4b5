/*
 * Holds four callback Functions in static fields shared by the whole process. Each setter replaces
 * the stored handler and each getter returns the current one, which stays null until its setter
 * runs.
 */
package com.wellato.binary.utility;

import com.konylabs.vm.Function;

/**
 * Keeps the four JS callbacks that DownloadUtil.binaryThreadInit registers.
 */
public class RegisteredCallbackUtility {
    /**
     * Static, so every class in the process reads the handler that the last registration stored.
     */
    private static Function prepareJobsCallbackHandler;
    private static Function getJobsCallBackHandler;
    private static Function universalSucessCallbackHandler;
    private static Function universalErrorCallbackHandler;

    public static Function getPrepareJobsCallbackHandler() {
        return prepareJobsCallbackHandler;
    }

    /**
     * Overwrites any handler set before; passing null clears it for every later reader.
     */
    public static void setPrepareJobsCallbackHandler(Function handler) {
        prepareJobsCallbackHandler = handler;
    }

    public static Function getGetJobsCallBackHandler() {
        return getJobsCallBackHandler;
    }

    public static void setGetJobsCallBackHandler(Function handler) {
        getJobsCallBackHandler = handler;
    }

    public static Function getUniversalSucessCallbackHandler() {
        return universalSucessCallbackHandler;
    }

    public static void setUniversalSucessCallbackHandler(Function handler) {
        universalSucessCallbackHandler = handler;
    }

    public static Function getUniversalErrorCallbackHandler() {
        return universalErrorCallbackHandler;
    }

    public static void setUniversalErrorCallbackHandler(Function handler) {
        universalErrorCallbackHandler = handler;
    }
}
