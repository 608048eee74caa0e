package app.logging.core;

/**
 * Marker type of the cooldown store (implemented by app.database.CooldownRepository); no members.
 */
public interface CooldownStore {}
