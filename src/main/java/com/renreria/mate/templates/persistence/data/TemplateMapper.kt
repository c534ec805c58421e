/*
 * Converts field by field between the Template model and its Room entity.
 */
package com.renreria.mate.templates.persistence.data

import com.renreria.mate.templates.model.Template

/**
 * lastModificationDate is not passed, so every conversion stamps the current time.
 */
fun Template.toEntity(): TemplateEntity = TemplateEntity(
        id = id,
        name = name,
        templatePath = templatePath,
        thumbPath = thumbPath,
        type = type)

/**
 * The entity's stored modification date is dropped here.
 */
fun TemplateEntity.toTemplate(): Template = Template(
        id = id,
        name = name,
        templatePath = templatePath,
        thumbPath = thumbPath,
        type = type)
