/*
 * Builds the absolute endpoint URLs as plain strings, each scoped to a client ID. The private
 * helpers form the client-level user, tour and task bases, and the public functions append a fixed
 * suffix to one of them. Status, location, checklist and transaction URLs use the tracking host,
 * while the two file URLs use a separate API host. Identifiers and filenames are inserted as
 * given, without URL-encoding.
 */
package app.core

class ApiUrls {
    companion object {
        private fun userUrl(clientId: String, userId: String): String {
            return "https://tracking.fieldops.example/v1/client/$clientId/user/$userId"
        }
        private fun tourUrl(clientId: String, tourId: String): String {
            return "https://tracking.fieldops.example/v1/client/$clientId/tour/$tourId"
        }
        private fun taskUrl(clientId: String, taskId: String): String {
            return "https://tracking.fieldops.example/v1/client/$clientId/task/$taskId"
        }
        /**
         * Visits nest under their task, so client c, task t and visit v give
         * .../client/c/task/t/visit/v.
         */
        private fun visitUrl(clientId: String, taskId: String, visitId: String): String {
            return "${taskUrl(clientId, taskId)}/visit/$visitId"
        }

        fun userLocationUrl(clientId: String, userId: String): String {
            return "${userUrl(clientId, userId)}/location"
        }
        fun taskStatusUrl(clientId: String, taskId: String): String {
            return "${taskUrl(clientId, taskId)}/status"
        }
        fun visitStatusUrl(clientId: String, taskId: String, visitId: String): String {
            return "${visitUrl(clientId, taskId, visitId)}/status"
        }
        fun visitTransactionEndUrl(clientId: String, taskId: String, visitId: String): String {
            return "${visitUrl(clientId, taskId, visitId)}/transaction-end"
        }
        fun visitLineItemTransactionUrl(clientId: String, taskId: String, visitId: String): String {
            return "${visitUrl(clientId, taskId, visitId)}/lineitemtransaction"
        }
        /**
         * This path hangs the visit under a tour rather than a task, so it builds its own /visit/
         * segment instead of calling visitUrl.
         */
        fun tourVisitStatusUrl(clientId: String, tourId: String, visitId: String): String {
            return "${tourUrl(clientId, tourId)}/visit/$visitId/status"
        }
        fun visitChecklistUrl(clientId: String, taskId: String, visitId: String): String {
            return "${visitUrl(clientId, taskId, visitId)}/checklist"
        }
        /**
         * This host differs from the one taskUrl uses, so the path is spelled out in full.
         */
        fun taskFileUrl(clientId: String, taskId: String, filename: String): String {
            return "https://api.fieldops.example/v1/client/$clientId/task/$taskId/file/$filename"
        }
        fun tourFileUrl(clientId: String, tourId: String, filename: String): String {
            return "https://api.fieldops.example/v1/client/$clientId/tour/$tourId/file/$filename"
        }
        fun userAppSettingsLogUrl(clientId: String, userId: String): String {
            return "${userUrl(clientId, userId)}/appsettingslog"
        }
    }
}
