package pl.selvalor.ks_aow.service

/**
 * Times of the last document download, in milliseconds: the server's answer, then reading and
 * storing the documents.
 */
class BenchmarkObject(val downloadTime: Long, val processingTime: Long)
