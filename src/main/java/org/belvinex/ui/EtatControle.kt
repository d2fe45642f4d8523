/*
 * Lists the three states a check can report.
 */
package org.belvinex.ui

enum class EtatControle { BON, ATTENTION, INFO }
