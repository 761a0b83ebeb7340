package LanlaDor;

/** A QUIC Handshake packet (RFC 9000 §17.2.4): an Initial without a token, with the Handshake keys. */
class MediumRecord extends CompactRecord {
}
