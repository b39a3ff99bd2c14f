/*
 * Names the cover capability; it adds no members to EditionCoverBitmapProvider.
 */
package fi.selbenix.editions

interface EditionCoverProvider : EditionCoverBitmapProvider
