/*
 * Holds the one switch createMigrationBackup reads; when it is false, no backup status is
 * recorded.
 */
package app.compat;

/** Options of the secure-storage migration backup. */
public final class MigrationOptions {
  /** Whether the backup status is recorded in the config source. */
  public final boolean enabled;

  public MigrationOptions(boolean enabled) {
    this.enabled = enabled;
  }
}
