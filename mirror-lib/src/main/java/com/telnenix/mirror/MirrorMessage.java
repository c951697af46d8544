/*
 * Encodes a command as its type name, optionally followed by DELIM and one parameter, and parses
 * such text back into a MirrorMessage; REPLAY is a shared instance with no parameter.
 */
package com.telnenix.mirror;

import com.telnenix.mirror.util.Optional;
import com.telnenix.mirror.util.StringUtils;

public class MirrorMessage {

  public final static MirrorMessage REPLAY = new MirrorMessage(Type.replay, null);

  public enum Type {
    replay,
    openpage,
    openpage_even_pinned
  };

  public final Type type;
  public final Optional<String> param;

  public static final String DELIM = "->";

  public MirrorMessage(Type type, String param) {
    this.type = type;
    this.param = Optional.fromNullable(param);
  }

  @Override public String toString() {
    return StringUtils.join(new String[] { type.name(), param.orNull() }, DELIM);
  }

  public static MirrorMessage parse(String msgStr) {
    String[] pieces = msgStr.split(DELIM);
    // Only the text between the first and second DELIM is kept, so "openpage->a->b" parses to
    // openpage with param "a"; Type.valueOf throws for an unknown name.
    String param = (pieces.length > 1 ? pieces[1] : null);
    return new MirrorMessage(Type.valueOf(pieces[0]), param);
  }

}
