/*
 * Emits a scriptlet's Java code unchanged on one line, so the text must already be valid
 * statements; ignoreEL has no effect.
 */
package com.obnefen.eas.jspc.chunks;

import com.obnefen.eas.jspc.FormattingPrintWriter;

public class Scriptlet extends ChunkBase {

  String content;

  public Scriptlet(FormattingPrintWriter out, String scriptlet) {
    super(out);

    this.content = scriptlet;
  }

  public void generate(boolean ignoreEL) {

    println(content);
  }
}
