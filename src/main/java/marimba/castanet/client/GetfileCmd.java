package marimba.castanet.client;

/**
 * A file to fetch: the new node, the local original to diff against (or null) and the offset
 * to resume at.
 */
final class GetfileCmd {
    Index node;
    Index orig;
    int offset;

    GetfileCmd(Index node, Index orig, int offset) {
	this.node = node;
	this.orig = orig;
	this.offset = offset;
    }
}
