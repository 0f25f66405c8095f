package bratenia.ccma.cnxfile;

import bratenia.ccma.converter.base.FileType;

/**
 * Contains the description (comment) and other general details (version, name, timestamp, type)
 * about this CNX file. It is created during a read and does not change.
 */
public final class CnxDetails {

	private int version;
	private String name;
	private long timestamp;
	private FileType type;
	private String comment = "";

	public CnxDetails() {
		// Defaults are version 7, an "Unknown" name, the current time, an UNKNOWN type and an
		// empty comment.
		this(7, "Unknown", System.currentTimeMillis(), FileType.UNKNOWN, "");
	}

	/**
	 * There are few restrictions: the version and the timestamp must not be negative.
	 * <p>
	 * A null name, type or comment is given a placeholder so that none are null,
	 * and the comment is cut to 256K characters.
	 * 
	 * @param version (>= 0)
	 * @param name (of the person, etc that created the file; can be null)
	 * @param timestamp (>= 0L, in System milliseconds)
	 * @param type (can be null)
	 * @param comment (can be null)
	 */
	public CnxDetails(final int version, String name, 
		final long timestamp, FileType type, String comment) {

		// check for bad params
		if (version < 0) {	
			throw new IllegalArgumentException();
		}
		if (timestamp < 0L) {
			throw new IllegalArgumentException();
		}
		if (name == null) name = "Unknown";
		if (type == null) type = FileType.UNKNOWN;
		if (comment == null) comment = "";
		// Comments are capped at 262144 characters (256 * 1024); a 300000-character comment keeps
		// only its first 262144.
		if (comment.length() > 256 * 1024) comment = comment.substring(0, 256 * 1024);

		this.version = version;
		// Interned so that the many details objects with the same creator name share one string.
		this.name = name.intern();
		this.timestamp = timestamp;
		this.type = type;
		this.comment = comment;
	}

	public CnxDetails(final CnxDetails source) {
		// Goes through the validating constructor, so the copy keeps the same rules as any new
		// instance.
		this(source.version, source.name, source.timestamp, source.type, source.comment);
	}

	/**
	 * Create a copy of the given CnxDetails with a different comment.
	 */
	public CnxDetails(final CnxDetails old, final String comment) {
		this(old.version, old.name, old.timestamp, old.type, comment);
	}

    public int getVersion() {
        return this.version;
    }

    public String getName() {
        assert this.name != null;
        return this.name;
    }

    public long getTimestamp() {
        assert this.timestamp >= 0;
        return this.timestamp;
    }

    public FileType getType() {
        assert this.type != null;
        return this.type;
    }

    public String getComment() {
        return this.comment;
    }

}
