/*
 * Lazily connects a module to the SDK gRPC service: binSessionId and service stay null until
 * ensureBinSession runs, which is synchronized and acts only while service is null, so it reads
 * both settings once per instance and opens a plaintext channel.
 */
package com.browserstack.v2.module;

import browserstack.sdk.v1.SDKGrpc;

import com.browserstack.utils.UtilityMethods;

import io.grpc.ManagedChannelBuilder;

public abstract class BaseModule {
    protected String binSessionId;
    protected SDKGrpc.SDKBlockingStub service;

    public abstract String getModuleName();

    protected synchronized void ensureBinSession() {
        if (service == null) {
            binSessionId = UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_CLI_BIN_SESSION_ID");
            service = SDKGrpc.newBlockingStub(ManagedChannelBuilder
                    .forTarget(UtilityMethods.getPropertyfromEnvOrSystem("BROWSERSTACK_CLI_BIN_LISTEN_ADDR")).usePlaintext().build());
        }
    }
}
