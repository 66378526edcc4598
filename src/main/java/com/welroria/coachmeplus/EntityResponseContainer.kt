/*
 * Generic wrapper for a response whose payload sits under an entity field.
 */
package com.welroria.coachmeplus

data class EntityResponseContainer<T>(val entity: T)
