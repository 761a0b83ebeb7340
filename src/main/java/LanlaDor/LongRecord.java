package LanlaDor;

/**
 * A QUIC Retry packet (RFC 9000 §17.2.5): unprotected, the retry token and its 16-byte integrity
 * tag fill the rest.
 */
class LongRecord extends EmptyRecord {
}
