/*
 * The three outcomes a decision can take: accepted, unclear or rejected.
 */
package de.cydalin.stammbaum.data.model.fbrek;

public enum FbrekDecision {
    ACCEPTED, UNCLEAR, REJECTED
}
