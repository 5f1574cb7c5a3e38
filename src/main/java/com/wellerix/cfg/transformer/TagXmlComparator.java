/*
 * Orders entities by the position of their tag in a given list.
 */
package com.wellerix.cfg.transformer;

import java.util.Comparator;
import java.util.List;

class TagXmlComparator implements Comparator<NiFiXmlTransformer.XmlEntity> {
  private List<String> tags;

  public TagXmlComparator(List<String> tags) {
    this.tags = tags;
  }

  @Override
  public int compare(NiFiXmlTransformer.XmlEntity o1, NiFiXmlTransformer.XmlEntity o2) {
    // Equal tags compare as 0, so a stable sort keeps their earlier order. A tag missing from the
    // list throws only when it is compared with a different tag.
    if (o1.getTagName().equals(o2.getTagName())) {
      return 0;
    }

    int o1Index = tags.indexOf(o1.getTagName());

    if (o1Index == -1) {
      throw new RuntimeException(String.format("Tag '%s' is not in 'sort.entities.by.tags' option", o1.getTagName()));
    }

    int o2Index = tags.indexOf(o2.getTagName());

    if (o2Index == -1) {
      throw new RuntimeException(String.format("Tag '%s' is not in 'sort.entities.by.tags' option", o2.getTagName()));
    }

    if (o1Index > o2Index) {
      return 1;
    }

    return -1;
  }
}
