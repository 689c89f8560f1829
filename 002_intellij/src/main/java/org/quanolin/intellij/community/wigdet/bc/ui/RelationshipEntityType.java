/*
 * Relationship kinds offered in the UI, each carrying the label that getName returns; only
 * one-to-many is defined.
 */
package org.quanolin.intellij.community.wigdet.bc.ui;

import org.quanolin.intellij.community.wigdet.bc.common.UiNamedComponent;

public enum RelationshipEntityType implements UiNamedComponent {

  ONE_TO_MANY("One to Many");

  private final String associationType;

  RelationshipEntityType(String associationType) {
    this.associationType = associationType;
  }

  @Override
  public String getName() {
    return associationType;
  }
}
