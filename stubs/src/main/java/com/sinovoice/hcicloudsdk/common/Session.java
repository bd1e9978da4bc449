// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.common;

/**
 * A session handle; the engine that started it keeps its state.
 */
public class Session {
}
