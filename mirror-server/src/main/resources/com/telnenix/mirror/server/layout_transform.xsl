<?xml version="1.0" encoding="UTF-8"?>
<!--
  Copies a layout. Each tools: attribute for which t:isSupportedToolsAttr answers true becomes the
  android: attribute of the same name, so that design-time values show on the device; the other
  tools: attributes are dropped. A tools: attribute is written after the element's own attributes,
  so it replaces an android: attribute of the same name.
-->
<xsl:stylesheet version="2.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:t="http://telnenix.com"
                xmlns:tools="http://schemas.android.com/tools"
                exclude-result-prefixes="t">

  <xsl:template match="@*|node()">
    <xsl:copy>
      <xsl:apply-templates select="@*[namespace-uri() != 'http://schemas.android.com/tools']"/>
      <xsl:apply-templates select="@tools:*"/>
      <xsl:apply-templates select="node()"/>
    </xsl:copy>
  </xsl:template>

  <xsl:template match="@tools:*">
    <xsl:if test="t:isSupportedToolsAttr(local-name())">
      <xsl:attribute name="android:{local-name()}"
                     namespace="http://schemas.android.com/apk/res/android"
                     select="."/>
    </xsl:if>
  </xsl:template>

</xsl:stylesheet>
