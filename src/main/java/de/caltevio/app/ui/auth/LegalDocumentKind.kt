/*
 * Declares an enum with the legal document kinds AGB and POLICY.
 */
package de.caltevio.app.ui.auth

enum class LegalDocumentKind { AGB, POLICY }
