package LanlaDor;

/** A QUIC 0-RTT packet (RFC 9000 §17.2.3): an Initial without a token, with the 0-RTT keys. */
class ShortRecord extends CompactRecord {
}
