// Stand-in for the hcicloud cloud SDK, which no registry serves: written from its callers' use.
package com.sinovoice.hcicloudsdk.common;

public class InitParam extends ConfigParam {
}
