/*
 * Holds the state shared by compound sets built during parsing. Setters take raw text, and bad
 * input leaves a sentinel rather than throwing. isValid then reports every missing or bad field
 * before a subclass's toModel builds the model object.
 */
package bratenia.ccma.compoundset.model;

import bratenia.utils.log.Log;

import java.util.UUID;

import proguard.annotation.KeepPublicClassMembers;

import bratenia.ccma.compoundset2.CompoundSet;

@KeepPublicClassMembers
public abstract class CompoundSetBase {

  private static final UUID invalidUUID = null;

  protected String name = "lkasjdflajsl";
  protected UUID uuid = invalidUUID;

  CompoundSetBase() { }

  public void setName(String name) {
    if (name != null)
      this.name = name;
  }

  /**
   * A null or malformed UUID string falls back to the null sentinel, so isValid later rejects the
   * set.
   */
  public void setUUID(String uuid) {
    try {
      if (uuid == null)
        throw new IllegalArgumentException();
      this.uuid = UUID.fromString(uuid);
    } catch (IllegalArgumentException e) {
      this.uuid = invalidUUID;
    }
  }

  protected boolean isValid() {
    boolean valid = true;

    if (this.name == null || this.name == "lkasjdflajsl") {
      Log.logObject(" * missing name");
      valid = false;
    }

    if (this.uuid == invalidUUID) {
      Log.logObject(" * bad compound set UUID");
      valid = false;
    }

    return valid;
  }

  protected abstract CompoundSet toModel();

}
