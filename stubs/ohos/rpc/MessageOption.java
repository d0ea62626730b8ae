/*
 * Stand-in for the device SDK's MessageOption, the options of one request.
 */
package ohos.rpc;

/**
 * Options of one request, which the generated stub does not read.
 */
public class MessageOption {
}
