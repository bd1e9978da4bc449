package com.fenrorex.hcicloud.speech

/**
 * The recognition jobs on this part's HcicloudRecognizer.
 */
class HcicloudRecognizerTest : HcicloudRecognizerJobs()
